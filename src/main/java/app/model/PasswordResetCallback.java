/*
 * Shows the outcome of a password reset request as an alert: reset sent, account not found, or
 * failed with an extra Retry button. The OK and Retry listeners receive the owning network unit
 * and the Bluetooth result callback given at construction.
 */
package app.model;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.R;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.util.UiUtils;

public final class PasswordResetCallback implements ResultCallback
{
    public final app.core.model.Unit owner;
    public final app.bluetooth.device.ResultCallback request;

    public PasswordResetCallback(app.core.model.Unit owner, app.bluetooth.device.ResultCallback request)
    {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void onResult(ResultCode result, Object param)
    {
        app.core.model.Unit network = owner;
        app.bluetooth.device.ResultCallback request = this.request;
        // Clears the shared alert flag before a new dialog is shown.
        UiUtils.alertShowing = false;
        AlertDialog.Builder dialog = UiUtils.createDialogBuilder(network.domain.casa, -1, null, -1, null, R.string.btn_ok,
                new PasswordResetOkListener(network, request), -1, null);
        if (result == ResultCode.ResultOk)
        {
            dialog.setMessage(R.string.msg_passwordResetSent);
        }
        else if (result != ResultCode.ResultNotFound)
        {
            dialog.setMessage(R.string.msg_passwordResetFailed);
            dialog.setNeutralButton(R.string.btn_retry, new PasswordResetRetryListener(network, request));
        }
        else
        {
            dialog.setMessage(R.string.msg_passwordResetNotFound);
        }
        // Shown through the network's domain casa under the tag "resetPasswordWithNetwork".
        UiUtils.showDialog(network.domain.casa, "resetPasswordWithNetwork", dialog, false);
    }
}
