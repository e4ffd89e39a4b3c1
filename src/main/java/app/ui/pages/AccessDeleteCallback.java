/*
 * Moves the cloud's answer to an access removal onto the UI thread, where AclDeleteNotifier tells
 * the user about it.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import veldenia.ambi.ui.Casa;

/**
 * Cloud answer to removing a user's access: reported on the UI thread by AclDeleteNotifier.
 */
public final class AccessDeleteCallback implements ResultCallback {
    public final SitePrivilegesPage page;

    public AccessDeleteCallback(SitePrivilegesPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode result, Object data) {
        // Only the result code goes on to the notifier; the response data is dropped.
        Casa.instance.runOnUiThread(new AclDeleteNotifier(page, result));
    }
}
