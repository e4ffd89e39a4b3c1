/*
 * Shows the outcome of a password reset request as a dialog whose OK button hands the network and
 * the caller's callback to PasswordResetOkListener.
 */
package app.model;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.R;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.util.UiUtils;

public final class PasswordResetCallback2 implements ResultCallback {
    public final app.core.model.Unit network;
    public final app.bluetooth.device.ResultCallback callback;

    public final String email;

    public PasswordResetCallback2(app.core.model.Unit n, app.bluetooth.device.ResultCallback cb, String e) {
        network = n;
        callback = cb;
        email = e;
    }

    @Override
    public void onResult(ResultCode code, Object data) {
        app.core.model.Unit n = this.network;
        app.bluetooth.device.ResultCallback cb = this.callback;
        String e = this.email;
        AlertDialog.Builder bld = UiUtils.createDialogBuilder(n.domain.casa,
                -1, null,
                -1, null,
                R.string.btn_ok, new PasswordResetOkListener(n, cb),
                -1, null);
        // ResultOk reports the mail as sent to the address, ResultNotFound reports the address as
        // unknown, and every other code shows the generic failure message.
        if (code == ResultCode.ResultOk) {
            bld.setMessage(UiUtils.formatString(n.domain.casa, R.string.msg_passwordResetEmailSent, e));
        } else if (code != ResultCode.ResultNotFound) {
            bld.setMessage(R.string.msg_passwordResetFailed);
        } else {
            bld.setMessage(UiUtils.formatString(n.domain.casa, R.string.msg_passwordResetEmailNotFound, e));
        }
        // Every code except ResultOk also gets a Retry button, which passes the same network,
        // address and callback to PasswordResetRetryListener.
        if (code != ResultCode.ResultOk) {
            bld.setNeutralButton(R.string.btn_retry, new PasswordResetRetryListener(n, e, cb));
        }
        UiUtils.showDialog(n.domain.casa, "passwordResetRequest", bld, false);
    }
}
