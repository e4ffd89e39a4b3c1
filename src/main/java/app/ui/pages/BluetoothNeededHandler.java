/*
 * Ends a network update as failed once the user acknowledges that Bluetooth is needed.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * OK in the "update needs Bluetooth" alert: without a link the update cannot go on, so it ends
 * as failed.
 */
public final class BluetoothNeededHandler implements DialogInterface.OnClickListener {
    public final NetworkUpdater updater;

    public BluetoothNeededHandler(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The failure is reported to the updater, which handles its own cleanup.
        updater.onFailure();
    }
}
