/*
 * Shared stateless comparator for sorting fixtures.
 */
package app.core.model;

import java.util.Comparator;

/**
 * Fixtures in grid order (position), then by id.
 */
public final class FixtureUnitComparator implements Comparator<app.model.Unit> {
    public static final FixtureUnitComparator INSTANCE = new FixtureUnitComparator();

    @Override
    public int compare(app.model.Unit a, app.model.Unit b) {
        int result = Integer.compare(a.position, b.position);
        // Ties in position fall back to deviceId: two units at position 3 with ids 7 and 2 sort as
        // 2, then 7.
        return result != 0 ? result : Integer.compare(a.deviceId, b.deviceId);
    }
}
