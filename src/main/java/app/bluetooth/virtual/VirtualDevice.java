/*
 * A device with no radio behind it. Every state check reports it present and reachable, and the
 * signal readings are fixed at an RSSI of -50 and a strength of 5/6, so demo units show as fully
 * usable.
 */
package app.bluetooth.virtual;

import app.device.DeviceBase;
import app.model.Unit;

/**
 * The device of a unit added to a demo network: always there and in good range, never connected.
 */
public class VirtualDevice extends DeviceBase {
    public VirtualDevice(Unit unit) {
        super(unit);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean isNearby() {
        return true;
    }

    @Override
    public boolean hasSignal() {
        return true;
    }

    @Override
    public int getRssi() {
        return -50;
    }

    @Override
    public float signalStrength() {
        return 5 / 6.0f;
    }
}
