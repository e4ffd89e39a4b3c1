/*
 * A UnitTouchListener whose constructor only narrows the renderer it accepts to GroupUnitRenderer.
 */
package app.core.feature.devices.units.touch;

import app.core.feature.devices.units.items.UnitItemData;

import veldenia.ambi.ui.main.devices.renderer.GroupUnitRenderer;

public class GroupTouchListener extends UnitTouchListener {
    public GroupTouchListener(GroupUnitRenderer renderer, UnitItemData.Callback callback) {
        super(renderer, callback);
    }
}
