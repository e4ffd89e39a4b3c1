/*
 * Posts to the UI thread and refreshes the pairing page there, but only while the page still has a
 * nearest device; the connected flag itself is not used.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.ui.Casa;

/**
 * Change of the watched device in the pairing wizard: the page shows its current state.
 */
public final class DeviceConnectListener implements ResultCallback {
    public final PairingPage page;

    public DeviceConnectListener(PairingPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean connected) {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (page.nearestDevice != null) {
                    page.refreshPage(false);
                }
            }
        });
    }
}
