/*
 * Can be started from any thread; it posts its work through Casa.instance to the UI thread, and
 * there the main page's tabs and action bar are rebuilt.
 */
package app.ui.pages;

import veldenia.ambi.ui.Casa;

/**
 * After a configuration change the tabs and the action bar of the main page are rebuilt on the UI
 * thread, for the new size and text styles.
 */
public final class ConfigurationRunnable implements Runnable {
    public final MainPage page;

    public ConfigurationRunnable(MainPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.refreshTabs(false);
                page.updateActionBar();
            }
        });
    }
}
