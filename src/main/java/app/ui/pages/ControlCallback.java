/*
 * Handles a permission answer. A grant fetches or creates the network's settings, creates the
 * control options page for that network and gives it options it can edit freely; a refusal does
 * nothing.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.model.DeviceInfo;
import app.model.SignalInfo;
import veldenia.ambi.pages.UI;

/**
 * Access answer for the control row of the setup hub: opens the manual-control options on a copy
 * of the stored options, so nothing changes until Done.
 */
public final class ControlCallback implements ResultCallback {
    public final NetworkSetupFragment page;

    public ControlCallback(NetworkSetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        DeviceInfo settings = page.network.getOrCreateSettings();
        ControlOptionsPage optionsPage = (ControlOptionsPage) BaseFragment.create(ControlOptionsPage.class.getName(), page.parentPage, null, null);
        optionsPage.networkPage = page.network;
        // With no stored options a fresh SignalInfo is edited instead, so the page never receives
        // null options.
        optionsPage.controlOptions = settings.controlOptions != null ? settings.controlOptions.copy() : new SignalInfo();
        UI.showPage(optionsPage, "ControlOptionsPage", true, true);
    }
}
