/*
 * Starts a beacon calibration when the dialog button is pressed: it clears earlier calibration
 * state, sets the gateway runner's mode from the beacon's transmit power, shows a progress text,
 * points the shared Bluetooth connector at this device, and starts a periodic
 * CalibrationTimerTask.
 */
package app.ui.pages;

import android.content.DialogInterface;

import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Timer;

public final class CalibrationStartListener implements DialogInterface.OnClickListener {
    public final BeaconPage page;

    public CalibrationStartListener(BeaconPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.page.calibrationTicks = 0;
        this.page.cancelCalibration();
        this.page.device.session.gatewayLink.runner.setMode(this.page.beaconConfig.txPower.ordinal(), this.page.device, 15);
        Casa.instance.mainUi.getDimmer().showLevelText(UiUtils.getString(Casa.instance, R.string.beacon_calibrationInProgress), 0.0f);
        Device device = this.page.device.getDevice();
        BluetoothConnector bluetoothConnector = Casa.instance.bluetoothConnector;
        // A new list for each run keeps RSSI samples from an earlier calibration out of this one.
        bluetoothConnector.rssiSamples = new ArrayList<>();
        bluetoothConnector.calibrationDevice = device;
        // A timer is created only when the page holds none, so repeated clicks do not start
        // parallel tasks. The task runs at once and then every 500 ms.
        if (this.page.timer == null) {
            this.page.timer = new Timer();
            this.page.timerTask = new CalibrationTimerTask(this.page);
            this.page.timer.schedule(this.page.timerTask, 0, 500);
        }
    }
}
