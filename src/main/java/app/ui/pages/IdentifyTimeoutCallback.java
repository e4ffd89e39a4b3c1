/*
 * Clears suppressReload first and then dismisses the page's prompt, in that order.
 */
package app.ui.pages;

/**
 * The identify prompt of the switch list timed out: reloads are allowed again and the list shows
 * the current state.
 */
public final class IdentifyTimeoutCallback implements Runnable {
    public final SwitchListPage page;

    public IdentifyTimeoutCallback(SwitchListPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.suppressReload = false;
        page.dismiss();
    }
}
