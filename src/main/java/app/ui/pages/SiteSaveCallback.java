/*
 * Runnable that finishes a site save for a SitePage2. On ResultOk it closes the page through its
 * parent; any other result shows the create or modify failure alert, chosen by page.creating.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.cloud.ResultCode;
import app.util.UiUtils;

import java.util.Objects;

public final class SiteSaveCallback implements Runnable {
    public final SitePage2 page;
    public final ResultCode result;

    public SiteSaveCallback(SitePage2 page, ResultCode result) {
        this.page = page;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SitePage2 page = this.page;
        ResultCode result = this.result;
        // Throws NullPointerException at run time if built without a page.
        Objects.requireNonNull(page);
        if (result == ResultCode.ResultOk) {
            UiUtils.closePage(Casa.instance, page.parentPage, page);
        } else {
            page.showAlert(page.creating ? R.string.site_create_failed : R.string.site_modify_failed);
        }
    }
}
