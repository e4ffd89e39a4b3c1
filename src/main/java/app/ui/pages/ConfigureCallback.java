/*
 * Handles a permission answer. A grant creates the bulk configuration page as a child of the hub's
 * parent page, hands it the hub's network and shows it; a refusal does nothing.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.pages.UI;

/**
 * Access answer for the configure row of the setup hub: opens the bulk configuration page.
 */
public final class ConfigureCallback implements ResultCallback {
    public final NetworkSetupFragment page;

    public ConfigureCallback(NetworkSetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        BaseFragment created = BaseFragment.create(NetworkConfigureFragment.class.getName(), page.parentPage, null, null);
        ((NetworkConfigureFragment) created).network = page.network;
        UI.showPage(created, "NetworkConfigurePage", true, true);
    }
}
