/*
 * Cycles one GATT connection. run blocks its thread for half a second between disconnect and
 * connect, and an interrupt during that pause returns without reconnecting.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;

import app.util.Log2;

/**
 * Restarts a GATT link that failed twice in a row: disconnect, a short pause, connect again.
 */
public final class GattReconnector implements Runnable {
    public final BluetoothGatt gatt;

    public GattReconnector(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public void run() {
        gatt.disconnect();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException x) {
            return;
        }
        // The result of connect is only logged, never acted on.
        Log2.debug("reconnect " + gatt.getDevice().getAddress() + " " + gatt.connect());
    }
}
