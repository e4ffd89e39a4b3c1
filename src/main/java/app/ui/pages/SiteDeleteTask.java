/*
 * On ResultOk this calls Casa.instance.startOver. Any other result shows a delete-failed alert on
 * the site page. In both cases the site page is reloaded afterwards.
 */
package app.ui.pages;

import app.cloud.ResultCode;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public final class SiteDeleteTask implements Runnable
{
    public final SitePage2 site;
    public final ResultCode result;

    public SiteDeleteTask(SitePage2 site, ResultCode result)
    {
        this.site = site;
        this.result = result;
    }

    @Override
    public final void run()
    {
        SitePage2 site = this.site;
        ResultCode result = this.result;
        if (result == ResultCode.ResultOk) {
            Casa.instance.startOver();
        } else {
            site.showAlert(R.string.site_delete_failed);
        }
        UiUtils.reloadPage(site);
    }
}
