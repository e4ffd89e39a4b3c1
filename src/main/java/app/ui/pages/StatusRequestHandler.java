/*
 * Handles the DALI reply to a status query by storing its first byte on the device, then releasing
 * and redrawing the page's status and groups rows.
 */
package app.ui.pages;

import app.bluetooth.invocation.InvocationQueue;
import veldenia.bus.DaliDevice;

/**
 * Reply to the status query of a DALI device: the status byte is kept, and the status and groups
 * rows are no longer pending.
 */
public final class StatusRequestHandler implements InvocationQueue.DaliCallback {
    public final DaliDevicePage2 page;
    public final DaliDevice device;

    public StatusRequestHandler(DaliDevicePage2 page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onDaliResult(boolean ok, byte[] reply) {
        // A failed, null or empty reply keeps the old statusByte, but the rows below are still
        // released and redrawn.
        if (ok && reply != null && reply.length > 0) {
            // Masking turns the signed byte into 0 to 255, so a reply byte of -1 is stored as 255.
            this.device.statusByte = reply[0] & 0xff;
        }
        this.page.updateRowFlags(this.page.findRow("status"), 0, 8, false);
        this.page.updateRowFlags(this.page.findRow("groups"), 0, 8, false);
        this.page.addGroupAndStatusRows(this.device);
    }
}
