/*
 * Dialog button handler that finishes a pending restore of the given network as failed.
 */
package app.model;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * OK on the notice that only the administrator can restore access: the restore ends unsuccessful.
 */
public final class AdminRequiredListener implements DialogInterface.OnClickListener {
    public final app.core.model.Unit network;
    public final ResultCallback callback;

    public AdminRequiredListener(app.core.model.Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is ignored, so every button of the dialog passes false with the stored callback.
        network.completeRestore(callback, false);
    }
}
