/*
 * OK button of the reset dialog. It reads the e-mail field when clicked and leaves the request and
 * its result to requestPasswordReset.
 */
package app.core.model;

import android.content.DialogInterface;
import android.widget.EditText;

import app.bluetooth.device.ResultCallback;

/**
 * Asks the cloud to mail a password reset to the address entered in the dialog.
 */
public final class ResetEmailOkListener implements DialogInterface.OnClickListener {
    public final Unit network;
    public final EditText emailField;
    public final ResultCallback callback;

    public ResetEmailOkListener(Unit network, EditText emailField, ResultCallback callback) {
        this.network = network;
        this.emailField = emailField;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimmed so leading or trailing spaces typed in the field do not become part of the
        // address.
        network.requestPasswordReset(emailField.getText().toString().trim(), callback);
    }
}
