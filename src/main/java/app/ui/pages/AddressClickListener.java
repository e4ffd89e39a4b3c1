/*
 * Opens the device menu for a DALI device's address row.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.bus.DaliDevice;

/**
 * Address row of a DALI device: a tap opens the device menu.
 */
public final class AddressClickListener implements ResultCallback {
    public final DaliDevicePage2 page;
    public final DaliDevice device;

    public AddressClickListener(DaliDevicePage2 page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onResult(boolean ok) {
        // The menu opens on any result, because the boolean is not checked.
        this.page.showDeviceMenu(this.device);
    }
}
