/*
 * Cloud result callback that reloads the sites page whatever the result.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

/**
 * Answer to the user fetch of the sites page's refresh button: the page is rebuilt on the UI
 * thread with the sites as they are now.
 */
public final class SiteListRefreshCallback implements ResultCallback {
    public final SiteListPage page;

    public SiteListRefreshCallback(SiteListPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode code, Object data) {
        // The code and data are ignored, so even a failed fetch reloads the page. The reload is
        // posted because the answer may arrive off the UI thread.
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtils.reloadPage(page);
            }
        });
    }
}
