/*
 * Handles the cloud result of creating a user. The UserPage is refreshed with the domain's current
 * user and dismissed whatever the outcome, and then any failure shows an error.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public final class UserCreateCallback implements ResultCallback {

    /** OWNER */
    public final UserPage r;

    public UserCreateCallback(UserPage r) {
        this.r = r;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        UserPage r = this.r;
        r.setUser(Casa.instance.domain.user, false);
        r.dismiss();
        if (code != ResultCode.ResultOk) {
            // ResultUnauthorized shows the user-already-exists message, and every other failure
            // gets the generic one.
            r.showError(code == ResultCode.ResultUnauthorized ? R.string.user_create_failed_exists : R.string.user_create_failed);
        }
    }
}
