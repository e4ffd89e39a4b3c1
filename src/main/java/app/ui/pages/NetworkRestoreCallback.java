/*
 * Receives the result of a network history restore: dismisses the page's progress, then posts a
 * message runnable to the UI thread.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

public final class NetworkRestoreCallback implements ResultCallback {
    public final NetworkHistoryPage page;

    @Override
    public final void onResult(ResultCode result, Object data) {
        page.dismissProgress();
        // Only ResultOk gives the success text; every other code gives the failure text, shown
        // through the same runnable type.
        if (result == ResultCode.ResultOk) {
            String string = page.getString(R.string.networkHistory_restoreOK);
            Casa.instance.runOnUiThread(new RestoreFailedMessage(page, string));
            return;
        }
        String string1 = page.getString(R.string.networkHistory_restoreFailed);
        Casa.instance.runOnUiThread(new RestoreFailedMessage(page, string1));
    }

    public NetworkRestoreCallback(NetworkHistoryPage networkHistoryPage) {

        page = networkHistoryPage;
    }
}
