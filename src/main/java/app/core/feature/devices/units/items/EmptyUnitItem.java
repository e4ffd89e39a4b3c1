/*
 * Built with no callback, so it gets no long-press handling.
 */
package app.core.feature.devices.units.items;

/**
 * Shown in place of the list when it has no items.
 */
public class EmptyUnitItem extends UnitItemData {
    public EmptyUnitItem() {
        super(null);
    }
}
