/*
 * Holds the network and the caller's callback until the reset button is pressed, then leaves both
 * the request and the reporting of its result to resetPasswordWithNetwork.
 */
package app.core.model;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * The password dialog's reset button: the cloud mails a new password to the network's
 * administrator.
 */
public final class PasswordResetListener implements DialogInterface.OnClickListener {
    public final Unit network;
    public final ResultCallback callback;

    public PasswordResetListener(Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        network.resetPasswordWithNetwork(callback);
    }
}
