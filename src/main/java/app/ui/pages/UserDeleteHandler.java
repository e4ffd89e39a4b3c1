/*
 * Handles the result of a user deletion started from UserPrivilegesPage: the page is reloaded
 * whatever the outcome, and on any result other than ResultOk a dialog is shown unless index is
 * -1.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

import app.util.Log2;
import app.util.UiUtils;

import java.util.Objects;

public final class UserDeleteHandler implements ResultCallback {
    /**
     * Passed to showDialog right after the dialog tag, ahead of the OK button text; -1 means no
     * dialog on failure.
     */
    public final int index;
    public final UserPrivilegesPage user;

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        UserPrivilegesPage userPrivilegesPage = this.user;
        int i2 = this.index;
        // Throws before any reload if the page reference is null.
        Objects.requireNonNull(userPrivilegesPage);
        Log2.debug(userPrivilegesPage + " delete result=" + resultCode);
        UiUtils.reloadPage(userPrivilegesPage);
        if (resultCode != ResultCode.ResultOk && i2 != -1) {
            UiUtils.alertShowing = false;
            UiUtils.showDialog(Casa.instance, "UserPrivilegesPageAlert", i2, R.string.btn_ok, null, -1, null);
        }
    }

    public UserDeleteHandler(UserPrivilegesPage userPrivilegesPage, int i2) {
        this.user = userPrivilegesPage;
        this.index = i2;
    }
}
