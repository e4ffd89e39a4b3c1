package app.model;

import veldenia.ambi.R;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.service.CloudRequest;
import app.util.UiUtils;

/**
 * Shows the reset outcome: OK-only dialog on success or unknown account, and a retry button for
 * any other failure.
 */
public final class PasswordResetCallback implements ResultCallback
{
    public final app.core.model.Unit owner;
    public final CloudRequest request;

    public PasswordResetCallback(app.core.model.Unit owner, CloudRequest request)
    {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onResult(ResultCode result, Object param)
    {
        app.core.model.Unit network = owner;
        CloudRequest request = this.request;
        // Cleared for every result, before the dialog is built.
        UiUtils.alertShowing = false;
        f.b.c.g_2.a dialog = UiUtils.createDialogBuilder(network.domain.casa, -1, null, -1, null, R.string.btn_ok,
                new PasswordResetOkListener(network, request), -1, null);
        if (result == ResultCode.ResultOk)
        {
            dialog.b(R.string.msg_passwordResetSent);
        }
        else if (result != ResultCode.ResultNotFound)
        {
            dialog.b(R.string.msg_passwordResetFailed);
            dialog.c(R.string.btn_retry, new PasswordResetRetryListener(network, request));
        }
        else
        {
            dialog.b(R.string.msg_passwordResetNotFound);
        }
        UiUtils.showDialog(network.domain.casa, "resetPasswordWithNetwork", dialog, false);
    }
}
