/*
 * Dialog button handler that repeats a password reset, taking the e-mail path or the network path
 * depending on whether an address was supplied.
 */
package app.model;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * Retry after a failed password reset: by e-mail when one was given, else for the network.
 */
public final class PasswordResetRetryListener implements DialogInterface.OnClickListener {
    public final app.core.model.Unit network;
    public final String email;
    public final ResultCallback callback;

    public PasswordResetRetryListener(app.core.model.Unit network, ResultCallback callback) {
        // The two-argument form leaves email null, which selects the network path.
        this(network, null, callback);
    }

    public PasswordResetRetryListener(app.core.model.Unit network, String email, ResultCallback callback) {
        this.network = network;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty string is not null, so it still takes the e-mail path.
        if (email != null) {
            network.resetPasswordWithEmail(email, callback);
        } else {
            network.resetPasswordWithNetwork(callback);
        }
    }
}
