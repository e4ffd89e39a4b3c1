/*
 * Cloud result callback that forwards the code, the data and the tapped site to a SiteFetchTask.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.Site;
import veldenia.ambi.ui.Casa;

/**
 * Answer to the site request of a tapped site row: SiteFetchTask applies it on the UI thread.
 */
public final class SiteOpenCallback implements ResultCallback {
    public final SiteListPage page;
    public final Site site;

    public SiteOpenCallback(SiteListPage page, Site site) {
        this.page = page;
        this.site = site;
    }

    @Override
    public final void onResult(ResultCode code, Object data) {
        // Nothing is checked here: the task also receives failed results, and it runs on the UI
        // thread.
        Casa.instance.runOnUiThread(new SiteFetchTask(page, code, data, site));
    }
}
