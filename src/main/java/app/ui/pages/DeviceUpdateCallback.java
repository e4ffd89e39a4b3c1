/*
 * Turns a yes/no answer into one of two outcomes: a reset of the page's firmware status, or a
 * FirmwareUpdateProcess started for one device at its firmware grade.
 */
package app.ui.pages;

import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.ResultCallback;
import app.device.Device;

/**
 * Go-ahead for updating the first connected device of the network: its update runs and reports
 * to the page. Without it the next tick looks at the network again.
 */
public final class DeviceUpdateCallback implements ResultCallback {
    public final FirmwareUpgradePage page;
    public final Device device;

    public DeviceUpdateCallback(FirmwareUpgradePage page, Device device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onResult(boolean ok) {
        if (!ok) {
            // A refusal only resets the status to none, and no task is created or stored.
            this.page.firmwareStatus = FirmwareUpgradePage.FirmwareUpgradeStatus.FirmwareUpgradeStatusNone;
            return;
        }
        FirmwareUpdateProcess task = new FirmwareUpdateProcess(this.device, null, this.device.getFirmwareGrade(), false, false);
        // The task is stored on the page and given the page as its pending connection before
        // start, so both links are in place for anything start triggers.
        this.page.updateTask = task;
        task.pendingConnection = this.page;
        task.start();
    }
}
