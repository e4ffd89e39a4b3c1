package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Go-ahead for the extended firmware upload: the upload starts and reports to the page. Without it
 * the upload is dropped and the next tick picks a device again.
 */
public final class UpdateCallback implements ResultCallback {
    public final ExtendedUpgradePage page;

    public UpdateCallback(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean ok) {
        if (this.page.firmwareUpload == null) {
            return;
        }
        if (ok) {
            this.page.firmwareUpload.pendingConnection = this.page;
            this.page.firmwareUpload.start();
        } else {
            this.page.firmwareUpload = null;
        }
    }
}
