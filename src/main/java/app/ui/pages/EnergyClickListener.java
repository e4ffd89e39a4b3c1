/*
 * Holds a DALI device and its DaliDevicePage2, so a result callback reloads that device.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.bus.DaliDevice;

/**
 * Energy row of a DALI device: a tap reads the device again.
 */
public final class EnergyClickListener implements ResultCallback {
    public final DaliDevicePage2 page;
    public final DaliDevice device;

    public EnergyClickListener(DaliDevicePage2 page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onResult(boolean ok) {
        // The ok flag is not read, so a true or a false result both call reloadDevice.
        this.page.reloadDevice(this.device);
    }
}
