/*
 * Ignores which button was pressed and which dialog it came from, and calls executeExtendedUpgrade
 * with 1 on the page.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * OK of the network-ready warning: the network is told to run the extended upgrade.
 */
public final class NetworkReadyListener implements DialogInterface.OnClickListener {
    public final ExtendedUpgradePage page;

    public NetworkReadyListener(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.page.executeExtendedUpgrade(1);
    }
}
