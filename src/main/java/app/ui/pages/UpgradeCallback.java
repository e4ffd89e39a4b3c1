package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.model.Unit;
import veldenia.ambi.pages.UI;

/**
 * Access answer for the upgrade row of the setup hub, which only networks below the extended grade
 * show: opens the extended upgrade with the network's units. Units without extended firmware need
 * the upgrade; the others are the switches moved over at the end.
 */
public final class UpgradeCallback implements ResultCallback {
    public final NetworkSetupFragment page;

    public UpgradeCallback(NetworkSetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        ExtendedUpgradePage upgradePage = (ExtendedUpgradePage) BaseFragment.create(ExtendedUpgradePage.class.getName(), page.parentPage, null, null);
        upgradePage.network = page.network;
        upgradePage.state = ExtendedUpgradePage.UpgradeState.UpgradeStateStarting;
        for (Unit unit : page.network.getUnits()) {
            upgradePage.devices.add(unit);
            if (unit.fixtureType.isExtendedCapable()) {
                upgradePage.switchCount++;
            } else {
                upgradePage.requiredCount++;
            }
        }
        UI.showPage(upgradePage, "ExtendedUpgradePage", true, true);
    }
}
