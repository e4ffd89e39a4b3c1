/*
 * Drives a one-at-a-time device loop: each result drops the head of the pending list, then either
 * advances the dialog's progress message or re-queues the failed device at the tail, and hands the
 * list back to the page's upgradeDevices for the next step.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.ResultCallback;
import app.bluetooth.device.command.ExtendedBtDevice;
import app.util.UiUtils;

import java.util.List;
import java.util.Objects;

public final class DeviceAddCallback implements ResultCallback {
    public final NetworkSetupFragment page;
    public final List devices;
    public final UiUtils.ConfirmDialog dialog;
    public final int total;
    public final ExtendedBtDevice device;

    public DeviceAddCallback(NetworkSetupFragment page, List devices, UiUtils.ConfirmDialog dialog, int total, ExtendedBtDevice device) {
        this.page = page;
        this.devices = devices;
        this.dialog = dialog;
        this.total = total;
        this.device = device;
    }

    @Override
    public final void onResult(boolean success) {
        NetworkSetupFragment page = this.page;
        List devices = this.devices;
        UiUtils.ConfirmDialog dialog = this.dialog;
        int total = this.total;
        ExtendedBtDevice device = this.device;
        Objects.requireNonNull(page);
        // The head entry is dropped on every result, so the list must hold at least one entry when
        // this runs.
        devices.remove(0);
        if (success) {
            // The count shown is the number finished so far, e.g. total 5 with 3 left after
            // removal shows 2 of 5.
            dialog.setMessage(UiUtils.formatString(Casa.instance, R.string.more_network_setup_adding_devices, total - devices.size(), total));
        } else {
            devices.add(device);
        }

        page.upgradeDevices(devices, total, dialog);

    }
}
