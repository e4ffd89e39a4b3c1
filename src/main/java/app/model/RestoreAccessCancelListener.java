/*
 * Dialog button handler that ends an access restore with a fixed result chosen at construction.
 */
package app.model;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * Cancel in the restore-access dialogs: the restore ends with the given result (false unless said otherwise).
 */
public final class RestoreAccessCancelListener implements DialogInterface.OnClickListener {
    public final app.core.model.Unit network;
    public final ResultCallback callback;
    public final boolean restored;

    public RestoreAccessCancelListener(app.core.model.Unit network, ResultCallback callback) {
        // The short form passes false, so cancelling reports failure.
        this(network, callback, false);
    }

    public RestoreAccessCancelListener(app.core.model.Unit network, ResultCallback callback, boolean restored) {
        this.network = network;
        this.callback = callback;
        this.restored = restored;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored; every press reports the same stored result.
        network.completeRestore(callback, restored);
    }
}
