/*
 * Shared stateless comparator for sorting sensors.
 */
package app.core.model;

import java.util.Comparator;

/**
 * Sensors by name, then by id.
 */
public final class SensorUnitComparator implements Comparator<app.model.Unit> {
    public static final SensorUnitComparator INSTANCE = new SensorUnitComparator();

    @Override
    public int compare(app.model.Unit a, app.model.Unit b) {
        // Case is ignored, so "hall" and "Hall" tie and fall back to deviceId.
        int result = String.CASE_INSENSITIVE_ORDER.compare(a.name(), b.name());
        return result != 0 ? result : Integer.compare(a.deviceId, b.deviceId);
    }
}
