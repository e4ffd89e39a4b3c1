/*
 * Handles the access result for the refresh row. When access is granted and a network exists, the
 * network's configuration monitor is refreshed, and then the status text updates.
 */
package app.ui.pages;

import app.bluetooth.device.ConflictMonitor;
import app.bluetooth.device.ResultCallback;

/**
 * Access answer for the refresh row of the setup hub: once granted, the lamps' configuration is
 * read again and the status text follows the monitor's progress.
 */
public final class RefreshCallback implements ResultCallback {
    public final NetworkSetupFragment page;

    public RefreshCallback(NetworkSetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted || page.network == null) {
            return;
        }
        ConflictMonitor monitor = page.network.gatewayLink.getConfigState();
        if (monitor != null) {
            // refresh is called while holding the monitor's lock.
            synchronized (monitor.lock) {
                monitor.refresh();
            }
        }
        // The status updates even when getConfigState returned no monitor.
        page.updateStatus();
    }
}
