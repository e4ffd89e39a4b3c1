/*
 * Bridges the permission answer to Bluetooth start-up. It holds the activity and, when called
 * back, hands control to the activity's connector.
 */
package app.core.main;

import app.bluetooth.device.ResultCallback;
import app.util.Log2;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

/**
 * Continues the start once the start-up permission request (100) is answered, or at once when
 * nothing had to be asked: Bluetooth is started now that scanning may be allowed. The scanner page
 * itself is put up by the UI when the activity starts.
 */
public final class PermissionCallback implements ResultCallback {
    public final Casa casa;

    public PermissionCallback(Casa casa) {
        this.casa = casa;
    }

    @Override
    public void onResult(boolean ok) {
        Log2.debug("permissions checked " + ok);
        BluetoothConnector connector = casa.bluetoothConnector;
        // The ok flag is not checked here, so a refused permission still starts the connector.
        // Only a missing connector or a closing activity stops it.
        if (connector != null && !casa.isClosing()) {
            try {
                // the connector's own start has asked to switch Bluetooth on already
                connector.initialize(false);
            } catch (Throwable t) {
                // Any failure, including errors, is logged, so the permission flow never throws
                // back to its caller.
                Log2.error(connector + " initialize " + t, t);
            }
        }
    }
}
