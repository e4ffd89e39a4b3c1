/*
 * Writes the network page's edits to the network once the updater reports success.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Updater callback of the network page: once access is confirmed, the page's edits of an existing
 * network are written to it before the sync (a new network has them already).
 */
public final class ButtonController implements ResultCallback {
    public final NetworkPage page;

    public ButtonController(NetworkPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean success) {
        // A refusal writes nothing, and a network being created is skipped because it already
        // holds the edits.
        if (success && !page.creatingNetwork) {
            page.applyChanges();
        }
    }
}
