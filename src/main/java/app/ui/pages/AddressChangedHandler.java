/*
 * Finishes a DALI address change by clearing the page's pending request and rebuilding its address
 * row.
 */
package app.ui.pages;

import app.bluetooth.invocation.InvocationQueue;
import veldenia.bus.DaliDevice;

/**
 * End of an address change: the rows are built again for the device at its new address.
 */
public final class AddressChangedHandler implements InvocationQueue.DaliCallback {
    public final DaliDevicePage2 page;
    public final DaliDevice device;

    public AddressChangedHandler(DaliDevicePage2 page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onDaliResult(boolean ok, byte[] reply) {
        // Clearing the request comes first and runs on any result, so another request can start
        // even when the change failed.
        this.page.pendingRequest = null;
        this.page.addAddressRow();
    }
}
