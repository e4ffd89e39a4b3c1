/*
 * Reloads the photo page in two phases. Off the UI thread, the photo's image is asked for its
 * bitmap; then the page is rebuilt on the UI thread.
 */
package app.ui.pages;

import app.model.PhotoImage;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

/**
 * Reloads the photo page off the UI thread: the photo's image is loaded first, then the page is
 * rebuilt on the UI thread.
 */
public final class ReloadRunnable implements Runnable {
    public final PhotoPage page;

    public ReloadRunnable(PhotoPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        PhotoImage image = page.photo != null ? page.photo.image : null;
        if (image != null) {
            // The result of getBitmap is not kept here. A page without a photo or image goes
            // straight to the rebuild.
            image.getBitmap(null);
        }
        // The rebuild is posted to the UI thread because this runnable runs off it.
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtils.reloadPage(page);
            }
        });
    }
}
