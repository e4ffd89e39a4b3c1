/*
 * Sorts fixture controls by group number and then, within a group, by bit offset; one shared
 * stateless instance serves every sort.
 */
package app.model;

import java.util.Comparator;

/**
 * Orders controls by group (the element they belong to), then by bit offset.
 */
public final class ControlSortComparator implements Comparator<FixtureControl> {
    public static final ControlSortComparator INSTANCE = new ControlSortComparator();

    @Override
    public int compare(FixtureControl a, FixtureControl b) {
        int d = Integer.compare(a.getGroup(), b.getGroup());
        // Integer.compare cannot overflow the way a subtraction of far-apart values could.
        return d != 0 ? d : Integer.compare(a.bitOffset, b.bitOffset);
    }
}
