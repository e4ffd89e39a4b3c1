/*
 * Dialog button handler that, after a login failure, requests a password reset for the account and
 * then closes the login as failed.
 */
package app.model;

import android.content.DialogInterface;

import app.bluetooth.device.CompletionCallback;
import app.util.UiUtils;

/**
 * Password reset after a failed cloud login: a reset is requested for the account's e-mail, and the login ends unsuccessful.
 */
public final class ResetPasswordListener implements DialogInterface.OnClickListener {
    public final app.core.model.Unit network;
    public final String account;
    public final CompletionCallback callback;

    public ResetPasswordListener(app.core.model.Unit network, String account, CompletionCallback callback) {
        this.network = network;
        this.account = account;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The login-failure dialog is closing, so the showing flag is cleared first.
        UiUtils.alertShowing = false;
        // Whether the reset request succeeded is ignored: the login always finishes with false.
        network.resetPasswordWithEmail(account, ok -> network.finishLogin(callback, false));
    }
}
