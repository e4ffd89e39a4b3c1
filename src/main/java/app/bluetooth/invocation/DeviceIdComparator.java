/*
 * Orders units by ascending deviceId; the single stateless INSTANCE can be shared.
 */
package app.bluetooth.invocation;

import app.model.Unit;

import java.util.Comparator;

public final class DeviceIdComparator implements Comparator<Unit> {
    public static final DeviceIdComparator INSTANCE = new DeviceIdComparator();

    @Override
    public int compare(Unit a, Unit b) {
        return Integer.compare(a.deviceId, b.deviceId);
    }
}
