/*
 * Cancel button of the password reset dialog. It reports false through the network's notifyResult,
 * so the waiting caller is answered without any request being sent.
 */
package app.core.model;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * Cancelling the dialog ends the request with false.
 */
public final class ResetEmailCancelListener implements DialogInterface.OnClickListener {
    public final Unit network;
    public final ResultCallback callback;

    public ResetEmailCancelListener(Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        network.notifyResult(callback, false);
    }
}
