/*
 * Holds comparators for sorting units in lists.
 */
package app.model;

import java.util.Comparator;

/**
 * Orders of units for lists.
 */
public final class UnitOrder {
    /**
     * By name, ignoring case; units without a name come first.
     */
    public static final Comparator<Unit> BY_NAME = (a, b) -> {
        String x = a.name(), y = b.name();
        if (x == null || y == null) {
            // Two unnamed units compare equal, and an unnamed unit sorts before a named one.
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        return x.compareToIgnoreCase(y);
    };
}
