/*
 * Receives a pairing result that may arrive on any thread and switches to the UI thread. There it
 * either finishes the pairing on the page or shows the pairing_failed error.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * Result of pairing the shown device: on success the wizard names it and moves to the next
 * device, otherwise the progress dialog shows the failure.
 */
public final class DeviceConnectCallback implements ResultCallback {
    public final PairingPage page;

    public DeviceConnectCallback(PairingPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(final boolean success) {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    page.finishPairing();
                } else {
                    page.showPairingError(R.string.pairing_failed);
                }
            }
        });
    }
}
