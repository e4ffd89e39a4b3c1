/*
 * A Runnable that dismisses the held popup fragment each time it is run.
 */
package app.ui.pages;

/**
 * Closes the popup that opened the pairing wizard.
 */
public final class PageCloseRunnable implements Runnable {
    public final PopupFragment page;

    public PageCloseRunnable(PopupFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.dismiss();
    }
}
