/*
 * Finishes a login attempt for a UserPage. Only an OK result that carries a User object stores
 * that user, with false as the second argument, and closes the page. Any other code or payload
 * type leaves the page open and shows the login-failed error.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.User;
import veldenia.ambi.R;

import java.util.Objects;

public final class LoginResultCallback implements ResultCallback {
    public final UserPage page;

    @Override // app.cloud.ResultCallback
    public final void onResult(ResultCode resultCode, Object obj) {
        UserPage userPageHost = this.page;
        Objects.requireNonNull(userPageHost);
        if (resultCode != ResultCode.ResultOk || !(obj instanceof User)) {
            userPageHost.showError(R.string.user_login_failed);
            return;
        }
        userPageHost.setUser((User) obj, false);
        userPageHost.dismiss();
    }

    public LoginResultCallback(UserPage userPageHost) {
        this.page = userPageHost;
    }
}
