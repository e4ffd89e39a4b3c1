/*
 * OK button of the e-mail login dialog. It reads both fields at click time and hands them, with
 * the caller's callback, to loginWithEmail, which reports the outcome.
 */
package app.core.model;

import android.content.DialogInterface;
import android.widget.EditText;

import app.bluetooth.device.ResultCallback;

/**
 * Logs in to the network with the administrator e-mail and password entered in the dialog.
 */
public final class EmailLoginOkListener implements DialogInterface.OnClickListener {
    public final Unit network;
    public final EditText emailField;
    public final EditText passwordField;
    public final ResultCallback callback;

    public EmailLoginOkListener(Unit network, EditText emailField, EditText passwordField, ResultCallback callback) {
        this.network = network;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The e-mail is trimmed; the password is passed untrimmed, so any spaces in it are kept.
        network.loginWithEmail(emailField.getText().toString().trim(), passwordField.getText().toString(), callback);
    }
}
