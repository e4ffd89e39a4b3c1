/*
 * Dialog button handler that reports a failed result through the network to the waiting callback
 * when the reset notice is confirmed.
 */
package app.model;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * OK on the password reset result: the waiting request ends unsuccessful, since the new password is not known yet.
 */
public final class PasswordResetOkListener implements DialogInterface.OnClickListener {
    public final app.core.model.Unit network;
    public final ResultCallback callback;

    public PasswordResetOkListener(app.core.model.Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // False is passed whichever button was pressed.
        network.notifyResult(callback, false);
    }
}
