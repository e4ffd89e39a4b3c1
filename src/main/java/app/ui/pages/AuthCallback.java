/*
 * Hands one Hue bridge pairing answer to the page through a PageUpdateTask.
 */
package app.ui.pages;

import veldenia.ambi.ui.Casa;

/**
 * Answer of a Hue bridge to one pairing attempt of the page: on success the bridge's user name,
 * otherwise the error. The page handles it on the UI thread.
 */
public final class AuthCallback {
    public final HuePairingPage page;

    public AuthCallback(HuePairingPage page) {
        this.page = page;
    }

    public void onResult(boolean ok, String name) {
        // The task is run on the UI thread, because the answer may arrive on any thread.
        Casa.instance.runOnUiThread(new PageUpdateTask(page, ok, name));
    }
}
