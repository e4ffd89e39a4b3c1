/*
 * Carries one GATT callback's type, characteristic or descriptor, and status to the queued
 * commands, whose onEvent methods compare the characteristic by identity.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One GATT callback, handed to every queued command of the device.
 */
public class GattEvent {
    public final GattEventType type;
    public BluetoothGattCharacteristic characteristic;
    public BluetoothGattDescriptor descriptor;
    /**
     * For Event_wasAuthBySig this holds the status that ExtendedBtDevice.authResult passes, where
     * 0 means accepted.
     */
    public int status;

    public GattEvent(GattEventType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "GattEvent(" + type + ", status=" + status + ")";
    }
}
