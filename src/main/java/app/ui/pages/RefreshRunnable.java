/*
 * A Runnable tick for the found-devices popup that reloads the device list each time it runs.
 */
package app.ui.pages;

/**
 * One refresh tick of the found-devices popup: the list of found devices is read again.
 */
public final class RefreshRunnable implements Runnable {
    public final DeviceFoundFragment page;

    public RefreshRunnable(DeviceFoundFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        this.page.loadDevices();
    }
}
