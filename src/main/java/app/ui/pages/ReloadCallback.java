/*
 * Handles the end of a device reload. Whatever the ok flag or the reply, the page leaves the
 * syncing state and schedules a refresh of its rows.
 */
package app.ui.pages;

import app.bluetooth.invocation.InvocationQueue;
import veldenia.bus.DaliDevice;

/**
 * End of a device reload: the page no longer shows syncing and redraws its rows.
 */
public final class ReloadCallback implements InvocationQueue.DaliCallback {
    public final DaliDevicePage2 page;
    public final DaliDevice device;

    public ReloadCallback(DaliDevicePage2 page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onDaliResult(boolean ok, byte[] reply) {
        this.page.setSyncing(false);
        this.page.scheduleRefresh();
    }
}
