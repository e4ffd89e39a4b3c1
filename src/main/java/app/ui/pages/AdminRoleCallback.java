/*
 * Handles the admin-access answer for adding found devices to a network. Once access is granted,
 * the page starts joining the devices one at a time; a refusal enables the buttons again.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.core.model.Unit;
import veldenia.ambi.ui.Casa;

/**
 * Admin access to the network the found devices go to. Once granted, the devices shown are joined
 * one after another; a refusal gives the buttons back.
 */
public final class AdminRoleCallback implements ResultCallback {
    public final DeviceFoundFragment page;
    public final Unit network;

    public AdminRoleCallback(DeviceFoundFragment page, Unit network) {
        this.page = page;
        this.network = network;
    }

    @Override
    public final void onResult(final boolean granted) {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DeviceFoundFragment page = AdminRoleCallback.this.page;
                if (!granted) {
                    // A refusal clears the busy flag and enables the buttons, and the page's lists
                    // stay as they were.
                    page.busy = false;
                    page.updateButtons(true);
                    return;
                }
                page.busy = true;
                page.targetNetwork = network;
                // Refreshing stops before the list is copied, so the devices being joined are the
                // ones shown when access was granted.
                page.stopRefresh();
                page.setButtonsEnabled(false);
                page.pendingDevices.clear();
                // The devices are copied into the pending queue, so emptying that queue while
                // joining does not change the page's device list.
                page.pendingDevices.addAll(page.devices);
                page.addedDevices.clear();
                // Resetting the results and the index first means an earlier run does not carry
                // over into this one.
                page.nextIndex = DeviceFoundFragment.START_INDEX;
                page.addNextDevice();
            }
        });
    }
}
