/*
 * A UnitTouchListener whose constructor only narrows the renderer it accepts to NearbyUniRenderer.
 */
package app.core.feature.devices.units.touch;

import app.core.feature.devices.units.items.UnitItemData;

import veldenia.ambi.ui.main.devices.renderer.NearbyUniRenderer;

public class NearbyTouchListener extends UnitTouchListener {
    public NearbyTouchListener(NearbyUniRenderer renderer, UnitItemData.Callback callback) {
        super(renderer, callback);
    }
}
