/*
 * Result callback whose outcome is ignored: true or false, it makes the page reload the one device
 * it was built for.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.bus.DaliDevice;

/**
 * Status row of a DALI device: a tap asks the device for its status again.
 */
public final class StatusClickListener implements ResultCallback {
    public final DaliDevicePage2 page;
    public final DaliDevice device;

    public StatusClickListener(DaliDevicePage2 page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onResult(boolean ok) {
        this.page.reloadDevice(this.device);
    }
}
