/*
 * Dialog button handler that reopens credential entry after a failed login and hands the new
 * outcome to the original callback.
 */
package app.model;

import android.content.DialogInterface;

import app.bluetooth.device.CompletionCallback;
import app.util.UiUtils;

/**
 * Retry after a failed cloud login: e-mail (the account, prefilled) and password are asked again, and the login ends with that result.
 */
public final class LoginRetryListener implements DialogInterface.OnClickListener {
    public final app.core.model.Unit network;
    public final String account;
    public final CompletionCallback callback;

    public LoginRetryListener(app.core.model.Unit network, String account, CompletionCallback callback) {
        this.network = network;
        this.account = account;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The shared alert-showing flag is cleared, as this dialog is closing, before the next
        // prompt is opened.
        UiUtils.alertShowing = false;
        // The login ends with whatever the new prompt reports, true or false, passed to
        // finishLogin with the first callback.
        network.askForEmailAndPassword(account, ok -> network.finishLogin(callback, ok));
    }
}
