/*
 * Shows the alert saying that admin credentials are needed.
 */
package app.ui.pages;

import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * Notice that an action needs the network's admin rights.
 */
public final class AdminRequiredPage {
    private AdminRequiredPage() {
    }

    public static void show(Casa casa) {
        // The alert flag is cleared before the dialog is requested.
        UiUtils.alertShowing = false;
        UiUtils.showDialog(casa, "AdminRequired", R.string.msg_enterAdminCredentials, R.string.btn_ok, null, -1, null);
    }
}
