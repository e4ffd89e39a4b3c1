/*
 * Dialog button handler that closes a failed cloud login by reporting failure through the network
 * to the waiting callback.
 */
package app.model;

import android.content.DialogInterface;

import app.bluetooth.device.CompletionCallback;

/**
 * Cancel after a failed cloud login: the login ends unsuccessful.
 */
public final class LoginCancelListener implements DialogInterface.OnClickListener {
    public final app.core.model.Unit network;
    public final CompletionCallback callback;

    public LoginCancelListener(app.core.model.Unit network, CompletionCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Always passes false, whichever button index triggered it.
        network.finishLogin(callback, false);
    }
}
