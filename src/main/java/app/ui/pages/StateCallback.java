/*
 * Writes a pairing result straight into the page's fields, so any code that reads knownCount,
 * pairingUnit and state on the page sees the outcome once onResult returns.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Result of pairing one device to the extended network. A paired device is counted, the search
 * for the next one is allowed again, and the page moves to nextState when one is given.
 */
public final class StateCallback implements ResultCallback {
    public final ExtendedUpgradePage page;
    public final ExtendedUpgradePage.UpgradeState nextState;

    public StateCallback(ExtendedUpgradePage page, ExtendedUpgradePage.UpgradeState nextState) {
        this.page = page;
        this.nextState = nextState;
    }

    @Override
    public final void onResult(boolean ok) {
        if (ok) {
            this.page.knownCount++;
        }
        // Cleared whether or not pairing worked; a failure only skips the count.
        this.page.pairingUnit = null;
        // A null nextState leaves the page in its current state.
        if (this.nextState != null) {
            this.page.state = this.nextState;
        }
    }
}
