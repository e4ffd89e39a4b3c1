/*
 * Handles a login reply for a network unit: success hands over to the unit to finish the login,
 * and failure shows a dialog offering retry, cancel or a password reset.
 */
package app.model;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.device.CompletionCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;

import veldenia.ambi.R;

import app.util.UiUtils;

import java.util.Objects;

public final class LoginCallback implements ResultCallback {

    public final app.core.model.Unit network;

    public final CompletionCallback callback;

    public final String account;

    public LoginCallback(app.core.model.Unit network, CompletionCallback callback, String account) {
        this.network = network;
        this.callback = callback;
        this.account = account;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object data) {
        app.core.model.Unit network = this.network;
        CompletionCallback callback = this.callback;
        String account = this.account;
        Objects.requireNonNull(network);
        if (resultCode == ResultCode.ResultOk) {
            // The callback goes to the unit's finishLogin together with true.
            network.finishLogin(callback, true);
            return;
        }
        UiUtils.alertShowing = false;
        // Every button listener gets the network and the callback, and retry and reset also get
        // the account, so each handler acts on the same login.
        AlertDialog.Builder dialogBuilder = UiUtils.createDialogBuilder(network.domain.casa, R.string.msg_loginFailed, null, -1, "", R.string.btn_retry, new LoginRetryListener(network, account, callback), R.string.btn_cancel, new LoginCancelListener(network, callback));
        dialogBuilder.setNeutralButton(R.string.btn_resetPassword, new ResetPasswordListener(network, account, callback));
        UiUtils.showDialog(network.domain.casa, "notifyLoginFailure", dialogBuilder, false);
    }
}
