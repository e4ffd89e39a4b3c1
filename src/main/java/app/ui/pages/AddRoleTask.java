/*
 * Posts the outcome of adding a role back to a SitePrivilegesPage. A failed result shows the
 * add-role error alert, and success reloads the access list for the new role name.
 */
package app.ui.pages;

import app.cloud.ResultCode;

import veldenia.ambi.R;

/** Runnable for inner class */
public final class AddRoleTask implements Runnable {
    public final SitePrivilegesPage r;
    public final ResultCode rc;
    public final String roleName;

    public AddRoleTask(SitePrivilegesPage r, ResultCode rc, String roleName) {
        this.r = r;
        this.rc = rc;
        this.roleName = roleName;
    }

    @Override
    public final void run() {
        SitePrivilegesPage r = this.r;
        ResultCode result = this.rc;
        String roleName = this.roleName;
        // Any code other than ResultOk counts as failure, including unexpected ones.
        if (result != ResultCode.ResultOk) {
            r.showErrorAlert(R.string.add_user_role_error);
        } else {
            r.fetchAcl(roleName);
        }
    }
}
