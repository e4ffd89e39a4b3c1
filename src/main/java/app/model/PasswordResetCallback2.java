package app.model;

import veldenia.ambi.R;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.util.UiUtils;

public final class PasswordResetCallback2 implements ResultCallback {
    public final Unit network;
    public final app.bluetooth.device.ResultCallback callback;

    public final String email;

    public PasswordResetCallback2(Unit n, app.bluetooth.device.ResultCallback cb, String e) {
        network = n;
        callback = cb;
        email = e;
    }

    @Override
    public void onResult(ResultCode code, Object data) {
        Unit n = this.network;
        app.bluetooth.device.ResultCallback cb = this.callback;
        String e = this.email;
        f.b.c.g_2.a bld = UiUtils.createDialogBuilder(n.domain.casa,
                -1, null,
                -1, null,
                R.string.btn_ok, new PasswordResetOkListener(n, cb),
                -1, null);
        if (code == ResultCode.ResultOk) {
            // Formatted with the address so the message names where the mail went.
            bld.a.f = UiUtils.formatString(n.domain.casa, R.string.msg_passwordResetEmailSent, e);
        } else if (code != ResultCode.ResultNotFound) {
            bld.b(R.string.msg_passwordResetFailed);
        } else {
            bld.a.f = UiUtils.formatString(n.domain.casa, R.string.msg_passwordResetEmailNotFound, e);
        }
        if (code != ResultCode.ResultOk) {
            bld.c(R.string.btn_retry, new PasswordResetRetryListener(n, e, cb));
        }
        UiUtils.showDialog(n.domain.casa, "passwordResetRequest", bld, false);
    }
}
