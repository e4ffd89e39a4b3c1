/*
 * A list item that is always built with a long-press callback.
 */
package app.core.feature.devices.units.items;

public class NearbyUnitItem extends UnitItemData {
    public NearbyUnitItem(Callback callback) {
        super(callback);
    }
}
