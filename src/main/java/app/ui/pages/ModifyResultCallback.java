/*
 * Finishes a user change for a UserPage. Whatever the result, the page reloads the app-wide domain
 * user and closes, so it shows whatever user the domain now holds. Only a non-OK result then adds
 * the modify-failed error.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

public final class ModifyResultCallback implements ResultCallback {
    public final UserPage page;

    @Override // app.cloud.ResultCallback
    public final void onResult(ResultCode resultCode, Object obj) {
        UserPage userPageHost = this.page;
        Objects.requireNonNull(userPageHost);
        userPageHost.setUser(Casa.instance.domain.user, false);
        userPageHost.dismiss();
        if (resultCode != ResultCode.ResultOk) {
            userPageHost.showError(R.string.user_modify_failed);
        }
    }

    public ModifyResultCallback(UserPage userPageHost) {
        this.page = userPageHost;
    }
}
