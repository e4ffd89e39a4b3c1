package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * Told when a privileges page has fetched its access list. A success shows the page the first
 * time and redraws its list after that.
 */
public class AclState implements ResultCallback {
    public final SitePrivilegesPage page;

    public AclState(SitePrivilegesPage page) {
        this.page = page;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            changed();
        }
    }

    public void changed() {
        if (!this.page.isAdded()) {
            UI.showPage(this.page, "SitePrivilegesPage", !Casa.instance.isLargeScreen(), true);
        } else {
            this.page.onPopupLayoutChanged();
        }
    }
}
