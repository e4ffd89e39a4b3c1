/*
 * Runs when the DALI group command completes; ok and reply are not read, so the same steps follow
 * every outcome. The groups row's flags are reset through updateRowFlags before the group and
 * status rows are rebuilt from the device.
 */
package app.ui.pages;

import app.bluetooth.invocation.InvocationQueue;
import veldenia.bus.DaliDevice;

/**
 * End of a group change: the groups row is no longer pending and shows the device's groups.
 */
public final class GroupChangedHandler implements InvocationQueue.DaliCallback {
    public final DaliDevicePage2 page;
    public final DaliDevice device;

    public GroupChangedHandler(DaliDevicePage2 page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onDaliResult(boolean ok, byte[] reply) {
        this.page.updateRowFlags(this.page.findRow("groups"), 0, 8, false);
        this.page.addGroupAndStatusRows(this.device);
    }
}
