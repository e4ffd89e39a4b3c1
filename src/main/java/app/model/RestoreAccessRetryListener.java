/*
 * Dialog button handler that starts the access restore again with the same callback, so the final
 * result still reaches the original caller.
 */
package app.model;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * Retry after a failed restore of access: the gateway is asked again.
 */
public final class RestoreAccessRetryListener implements DialogInterface.OnClickListener {
    public final app.core.model.Unit network;
    public final ResultCallback callback;

    public RestoreAccessRetryListener(app.core.model.Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        network.restoreAccess(callback);
    }
}
