/*
 * A group item that holds the reference to the member list it was given.
 */
package app.core.feature.devices.units.items;

import java.util.List;

/**
 * A group tile with its member tiles.
 */
public class GroupUnitItem extends UnitItemData {
    public final List<ChildUnitItem> children;

    public GroupUnitItem(Callback callback, List<ChildUnitItem> children) {
        super(callback);
        this.children = children;
    }
}
