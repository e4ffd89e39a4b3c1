/*
 * Only sets fields and starts nothing itself: the switch update begins when the page next reads
 * upgradeStep, and the cleared alertDialog shows no alert is open any more.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * OK of the power-on-switches alert: the ticks go on with updating the switches.
 */
public final class SwitchesAlertListener implements DialogInterface.OnClickListener {
    public final FirmwareUpgradePage page;

    public SwitchesAlertListener(FirmwareUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.page.alertDialog = null;
        this.page.upgradeStep = FirmwareUpgradePage.UpgradeStep.UpgradeStepUpdateSwitches;
    }
}
