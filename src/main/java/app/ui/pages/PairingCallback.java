/*
 * Handles the access result for the pairing row. Only when access is granted is a PairingPage
 * created under the setup page's parent and shown, and then given the setup page's network.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.pages.UI;

/**
 * Access answer for the pairing row of the setup hub: opens the pairing wizard for the network.
 */
public final class PairingCallback implements ResultCallback {
    public final NetworkSetupFragment page;

    public PairingCallback(NetworkSetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        BaseFragment created = BaseFragment.create(PairingPage.class.getName(), page.parentPage, null, null);
        // The page is shown before setNetwork is called on it. The cast holds because create was
        // given PairingPage's class name.
        UI.showPage(created, "PairingPage", true, true);
        ((PairingPage) created).setNetwork(page.network, null);
    }
}
