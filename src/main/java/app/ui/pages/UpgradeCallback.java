package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.pages.UI;

import java.util.ArrayList;

/**
 * Access answer for the upgrade row of the setup hub: opens the network firmware upgrade page.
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
        BaseFragment created = BaseFragment.create(FirmwareUpgradePage.class.getName(), page.parentPage, null, null);
        UI.showPage(created, "NetworkUpgradePage", true, true);
        FirmwareUpgradePage upgradePage = (FirmwareUpgradePage) created;
        upgradePage.network = page.network;
        upgradePage.upgradeStep = FirmwareUpgradePage.UpgradeStep.UpgradeStepNone;
        upgradePage.fixtures = new ArrayList<>();
        upgradePage.switches = new ArrayList<>();
    }
}
