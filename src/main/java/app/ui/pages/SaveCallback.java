/*
 * Cloud update listener of the network page's save, turning the boolean result into one of two
 * page calls.
 */
package app.ui.pages;

import app.model.CloudUpdateListener;

/**
 * End of the network page's save: a saved network closes the page and is reported; after a
 * failure the page stays open for another try.
 */
public final class SaveCallback implements CloudUpdateListener {
    public final NetworkPage page;

    public SaveCallback(NetworkPage page) {
        this.page = page;
    }

    @Override
    public final void onUpdated(boolean success) {
        if (success) {
            page.finishCreate();
        } else {
            // Only the actions are refreshed here; finishCreate is not called.
            page.refreshActions();
        }
    }
}
