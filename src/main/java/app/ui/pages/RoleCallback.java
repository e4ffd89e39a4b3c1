/*
 * Implements two callback interfaces at once. Each constructor fills one page field and leaves the
 * other null, so an instance belongs only to the result source that matches its page. Both answers
 * are posted to the UI thread before they touch their page.
 */
package app.ui.pages;

import app.cloud.ResultCode;
import veldenia.ambi.ui.Casa;

/**
 * Two role answers. Admin access to the network a Hue bridge joins: once granted, pairing starts.
 * The cloud's answer to a role change on the role page: the page shows the roles as they now are.
 */
public final class RoleCallback implements app.bluetooth.device.ResultCallback, app.cloud.ResultCallback {
    public final HuePairingPage pairingPage;
    public final RolePage rolePage;

    /**
     * Only the boolean onResult uses the page set here.
     */
    public RoleCallback(HuePairingPage page) {
        this.pairingPage = page;
        this.rolePage = null;
    }

    /**
     * Only the cloud onResult uses the page set here.
     */
    public RoleCallback(RolePage page) {
        this.pairingPage = null;
        this.rolePage = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (granted) {
            // Pairing is started from the UI thread, because the answer may arrive on another
            // thread.
            Casa.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pairingPage.startPairing();
                }
            });
        }
    }

    @Override
    public final void onResult(final ResultCode result, Object data) {
        // The result code and data are not inspected: whether the change succeeded or failed, the
        // page redraws its layout from the current roles.
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rolePage.onPopupLayoutChanged();
            }
        });
    }
}
