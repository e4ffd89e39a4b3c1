/*
 * Called once per join attempt, possibly off the UI thread, so all work is posted to the activity.
 * A success adds the device to addedDevices. Either way addNextDevice continues the chain, so one
 * failed join does not stall the remaining devices.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.device.Device;
import veldenia.ambi.ui.Casa;

/**
 * Result of joining one found device to the target network. A joined device counts as added, and
 * either way the chain goes on with the next pending device on the UI thread.
 */
public final class JoinCallback implements ResultCallback {
    public final DeviceFoundFragment page;
    public final DeviceCell cell;
    public final Device device;

    public JoinCallback(DeviceFoundFragment page, DeviceCell cell, Device device) {
        this.page = page;
        this.cell = cell;
        this.device = device;
    }

    @Override
    public final void onResult(final boolean ok) {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cell can be null, in which case there is no animation to stop.
                if (cell != null) {
                    cell.stopAnimation();
                }
                if (ok) {
                    page.addedDevices.add(device);
                }
                // The device is recorded before the next one starts, so addedDevices is up to date
                // when the chain ends.
                page.addNextDevice();
            }
        });
    }
}
