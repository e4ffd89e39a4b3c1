/*
 * Sets the sync icon's alpha from the page's syncing flag: 255 shows it fully, 0 hides it without
 * removing it from the layout.
 */
package app.ui.pages;

/**
 * Shows the parameter list's sync icon while data is still being read, and hides it after.
 */
public final class SyncRunnable implements Runnable {
    public final ParameterListFragment page;

    public SyncRunnable(ParameterListFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        if (page.syncIcon != null) {
            page.syncIcon.setAlpha(page.syncing ? 255 : 0);
            // invalidateSelf asks for a redraw so the new alpha shows.
            page.syncIcon.invalidateSelf();
        }
    }
}
