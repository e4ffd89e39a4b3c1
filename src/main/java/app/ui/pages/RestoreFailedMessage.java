/*
 * Runnable that shows the given text in an alert with one OK button; it has to be posted to the UI
 * thread.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

/**
 * Tells the user on the UI thread that the restore failed.
 */
public final class RestoreFailedMessage implements Runnable {
    public final NetworkHistoryPage page;
    public final String text;

    public RestoreFailedMessage(NetworkHistoryPage page, String text) {
        this.page = page;
        this.text = text;
    }

    @Override
    public final void run() {
        // The dialog is shown on the app instance under the tag "restoreFailed", with no click
        // listener attached.
        UiUtils.showDialog(Casa.instance, "restoreFailed", this.text, R.string.btn_ok, null, -1, null);
    }
}
