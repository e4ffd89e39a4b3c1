/*
 * Fetches a privileges page's access list again once a change has been confirmed.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Told when the access list behind a privileges page may have changed: a success fetches the list
 * again, and the page redraws when it arrives.
 */
public class AclState implements ResultCallback {
    public final SitePrivilegesPage page;

    public AclState(SitePrivilegesPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean ok) {
        // A failed change leaves the list as it is and fetches nothing.
        if (ok) {
            changed();
        }
    }

    public void changed() {
        // The log text is empty rather than null. In AclFetchCallback only a null log opens the
        // page, so this fetch only redraws it.
        this.page.fetchAcl("");
    }
}
