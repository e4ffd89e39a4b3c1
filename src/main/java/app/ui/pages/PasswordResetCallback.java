/*
 * Reports a password-reset request to UserPage through showError. ResultOk gets the sent message
 * and every other code gets the failed message; the result object is ignored.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

import veldenia.ambi.R;

public final class PasswordResetCallback implements ResultCallback {
    public final UserPage r;

    public PasswordResetCallback(UserPage r) {
        this.r = r;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        r.showError(code == ResultCode.ResultOk ? R.string.user_password_reset_sent : R.string.user_password_reset_failed);
    }
}
