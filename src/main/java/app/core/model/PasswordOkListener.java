/*
 * OK button of the password dialog. It keeps every login option chosen when the dialog was built
 * and passes them, with the text typed at click time, to loginWithPassword.
 */
package app.core.model;

import android.content.DialogInterface;
import android.widget.EditText;

import app.bluetooth.device.ResultCallback;
import app.model.Role;

/**
 * Logs in to the network with the password entered in the dialog.
 */
public final class PasswordOkListener implements DialogInterface.OnClickListener {
    public final Unit network;
    public final EditText passwordField;
    public final boolean relogin;
    public final Role requiredRole;
    public final int resetMode;
    public final ResultCallback callback;

    public PasswordOkListener(Unit network, EditText passwordField, boolean relogin, Role requiredRole, int resetMode,
            ResultCallback callback) {
        this.network = network;
        this.passwordField = passwordField;
        this.relogin = relogin;
        this.requiredRole = requiredRole;
        this.resetMode = resetMode;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The password is passed untrimmed. relogin, requiredRole and resetMode go through
        // unchanged, and the callback hears the outcome from loginWithPassword.
        network.loginWithPassword(passwordField.getText().toString(), relogin, requiredRole, resetMode, callback);
    }
}
