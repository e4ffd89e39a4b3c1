/*
 * A device list item that is always built with a long-press callback.
 */
package app.core.feature.devices.units.items;

public class AllUnitItem extends UnitItemData {
    public AllUnitItem(Callback callback) {
        super(callback);
    }
}
