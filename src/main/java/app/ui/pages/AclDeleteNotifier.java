/*
 * Runnable that acts on the result code of a site ACL delete: ResultOk makes the page fetch its
 * ACL again, and any other code shows a delete-failed alert.
 */
package app.ui.pages;

import app.cloud.ResultCode;
import veldenia.ambi.R;

public final class AclDeleteNotifier implements Runnable {
    public final SitePrivilegesPage page;

    public final ResultCode result;

    public AclDeleteNotifier(SitePrivilegesPage page, ResultCode result) {
        this.page = page;
        this.result = result;
    }

    @Override
    public final void run() {
        SitePrivilegesPage page = this.page;
        if (this.result == ResultCode.ResultOk) {
            page.fetchAcl("");
        } else {
            page.showErrorAlert(R.string.site_acl_delete_failed);
        }
    }
}
