/*
 * A member tile that can be built with or without a long-press callback.
 */
package app.core.feature.devices.units.items;

public class ChildUnitItem extends UnitItemData {
    public ChildUnitItem() {
        super(null);
    }

    public ChildUnitItem(Callback callback) {
        super(callback);
    }
}
