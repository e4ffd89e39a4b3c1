/*
 * Copies the first selected transmit power option into the page's beacon config, marks the page
 * changed, and refreshes its summary and done button.
 */
package app.ui.pages;

import app.model.Displayable;

import java.util.ArrayList;

/**
 * Takes the transmit power chosen for the beacon. An empty choice keeps the current power.
 */
public final class TxPowerSelectListener implements SelectionCallback {
    public final BeaconPage page;

    public TxPowerSelectListener(BeaconPage page) {
        this.page = page;
    }

    @Override
    public final void onSelectionChanged(ArrayList<Displayable> result) {
        if (!result.isEmpty()) {
            // Only the first item is used, and it must be a TxPowerOption for the cast to hold.
            this.page.beaconConfig.txPower = ((BeaconPage.TxPowerOption) result.get(0)).option;
            this.page.changed = true;
            this.page.refreshSummary();
            this.page.showDoneButton(true);
        }
    }
}
