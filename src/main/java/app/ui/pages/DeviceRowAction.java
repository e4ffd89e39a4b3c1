/*
 * Binds one DALI device to its DaliDevicePage as a ResultCallback, so the row's callback opens
 * that device's details.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.bus.DaliDevice;

/**
 * Row of an unaddressed DALI device: a tap opens its details page.
 */
public final class DeviceRowAction implements ResultCallback {
    public final DaliDevicePage page;
    public final DaliDevice device;

    public DeviceRowAction(DaliDevicePage page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onResult(boolean ok) {
        // The ok flag is not read, so a true or a false result both open the details.
        this.page.openDeviceDetails(this.device);
    }
}
