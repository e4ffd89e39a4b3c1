/*
 * Handles the access result for the performance row. Only when access is granted is a SecurityPage
 * created under the setup page's parent and shown, and then given the setup page's network.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.pages.UI;

/**
 * Access answer for the performance row of the setup hub: opens the security and performance
 * options of the network.
 */
public final class PerformanceCallback implements ResultCallback {
    public final NetworkSetupFragment page;

    public PerformanceCallback(NetworkSetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        BaseFragment created = BaseFragment.create(SecurityPage.class.getName(), page.parentPage, null, null);
        // The page is shown first and given its network afterwards. The cast is valid because
        // create received SecurityPage's class name.
        UI.showPage(created, "SecurityPage", true, true);
        ((SecurityPage) created).setNetwork(page.network);
    }
}
