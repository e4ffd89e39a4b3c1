/*
 * Opens the add-photo menu for an empty gallery once manager rights are confirmed.
 */
package app.ui.pages;

import android.view.View;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.ui.Casa;

/**
 * Manager answer for a tap on an empty gallery: photos can then be added from the camera or the
 * picture gallery.
 */
public final class ClickTask implements ResultCallback {
    public final GalleryPage page;
    /**
     * The tapped view, which the add menu is opened from.
     */
    public final View view;

    public ClickTask(GalleryPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            // Without rights no menu opens.
            return;
        }
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The menu is shown on the UI thread, because the answer may come from another
                // thread.
                page.showAddMenu(view);
            }
        });
    }
}
