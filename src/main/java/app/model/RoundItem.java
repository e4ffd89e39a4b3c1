/*
 * Marks round list items and builds the list of control targets across a network's units.
 */
package app.model;

import java.util.List;

/**
 * A list item shown round: one control of one unit (ControlDescriptor), offered as the target of
 * a unit-element action.
 */
public interface RoundItem extends Displayable {
    /**
     * Adds to items every control of the network's units that an action can target, using current
     * for the one it stands for, so the current choice stays the same object.
     */
    static void computeDisplayableDiff(app.core.model.Unit network, RoundItem current, List<Displayable> items) {
        // Only a ControlDescriptor can be matched; any other current item counts as none.
        ControlDescriptor cur = current instanceof ControlDescriptor ? (ControlDescriptor) current : null;
        for (Unit unit : network.getUnits()) {
            for (FixtureControl control : unit.fixtureType.getSortedControls()) {
                // A match needs the same unit object and the same bitOffset, not the same control
                // object, so an equal control with that offset still matches.
                boolean same = cur != null && cur.unit == unit && cur.control.bitOffset == control.bitOffset;
                // items is appended to, never cleared; the order follows the units, then each
                // fixture's sorted controls.
                items.add(same ? cur : new ControlDescriptor(unit, control));
            }
        }
    }
}
