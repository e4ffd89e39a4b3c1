/*
 * A Runnable that calls onUpgradeFailed on the upgrade page, posted to the UI thread when the
 * upgrade cannot refresh its data.
 */
package app.ui.pages;

/**
 * Reports on the UI thread that the upgrade could not refresh its data.
 */
public final class RefreshFailedAction implements Runnable {
    public final FirmwareUpgradePage page;

    public RefreshFailedAction(FirmwareUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        this.page.onUpgradeFailed();
    }
}
