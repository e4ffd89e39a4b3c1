/*
 * Passes the access answer on to a NetworkPageOpener for the stored row id, which opens the page
 * in the matching mode.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Access answer for the settings and sharing rows of the setup hub: once granted, the network page
 * opens in the mode of the row that was tapped.
 */
public final class AccessCallback implements ResultCallback {
    public final NetworkSetupFragment page;
    /**
     * Id of the row that was tapped.
     */
    public final int viewId;

    public AccessCallback(NetworkSetupFragment page, int viewId) {
        this.page = page;
        this.viewId = viewId;
    }

    @Override
    public final void onResult(boolean granted) {
        // A refusal is also passed on, so NetworkPageOpener decides what happens in both cases.
        new NetworkPageOpener(page, viewId).onResult(granted);
    }
}
