/*
 * Login result handler used by the UI. It switches to the UI thread before touching pages.
 */
package app.core.pages;

import app.bluetooth.device.ResultCallback;
import app.core.model.Unit;
import veldenia.ambi.pages.UI;

/**
 * Result of the automatic new login of the only network whose login had failed: a successful
 * login opens the network, and either way the UI may open pages again.
 */
public final class LoginCallback implements ResultCallback {
    public final UI ui;
    public final Unit network;

    public LoginCallback(UI ui, Unit network) {
        this.ui = ui;
        this.network = network;
    }

    @Override
    public void onResult(final boolean ok) {
        // The callback may arrive on another thread, so page state is changed only through
        // runOnUiThread.
        ui.casa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared on failure too; otherwise the UI would stay blocked from opening pages.
                ui.pageBusy = false;
                if (ok) {
                    ui.openNetwork(network, false);
                }
            }
        });
    }
}
