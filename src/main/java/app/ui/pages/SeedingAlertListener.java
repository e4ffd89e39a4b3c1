/*
 * Dialog click handler that only clears the page's reference to the alert.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * OK of the seeding alert: the alert is gone and the firmware step keeps checking the network.
 */
public final class SeedingAlertListener implements DialogInterface.OnClickListener {
    public final FirmwareUpgradePage page;

    public SeedingAlertListener(FirmwareUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Nothing else is changed here, so the firmware step carries on as before.
        this.page.alertDialog = null;
    }
}
