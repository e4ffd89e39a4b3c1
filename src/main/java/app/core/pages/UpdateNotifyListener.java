/*
 * Creates a FirmwareUpgradePage through PopupFragment and shows it, then fills in the network and
 * a fresh upgrade state.
 */
package app.core.pages;

import android.content.DialogInterface;

import app.core.model.Unit;
import app.ui.pages.FirmwareUpgradePage;
import app.ui.pages.PopupFragment;
import veldenia.ambi.pages.UI;

import java.util.ArrayList;

/**
 * "Update firmware" in the firmware reminder: opens the network's firmware upgrade page.
 */
public final class UpdateNotifyListener implements DialogInterface.OnClickListener {
    public final UI ui;
    public final Unit network;

    public UpdateNotifyListener(UI ui, Unit network) {
        this.ui = ui;
        this.network = network;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PopupFragment page = PopupFragment.create(FirmwareUpgradePage.class.getName(), null, null, null);
        UI.showPage(page, "NetworkUpgradePage", true, true);
        FirmwareUpgradePage upgradePage = (FirmwareUpgradePage) page;
        upgradePage.network = network;
        // The page begins at the first step with empty fixture and switch lists, not null ones, so
        // it can add to them right away.
        upgradePage.upgradeStep = FirmwareUpgradePage.UpgradeStep.UpgradeStepNone;
        upgradePage.fixtures = new ArrayList<>();
        upgradePage.switches = new ArrayList<>();
    }
}
