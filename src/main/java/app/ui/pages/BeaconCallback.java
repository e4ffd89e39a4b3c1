/*
 * Opens the beacon settings of the setup hub's network once access is granted.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.pages.UI;

/**
 * Access answer for the beacon row of the setup hub: opens the network's beacon settings.
 */
public final class BeaconCallback implements ResultCallback {
    public final NetworkSetupFragment page;

    public BeaconCallback(NetworkSetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            // A refusal opens nothing.
            return;
        }
        // The page is made from its class name, so the cast to BeaconPage relies on create
        // building an instance of that class.
        BaseFragment created = BaseFragment.create(BeaconPage.class.getName(), page.parentPage, null, null);
        ((BeaconPage) created).bindSource(page.network, null);
        UI.showPage(created, "BeaconPage", true, true);
    }
}
