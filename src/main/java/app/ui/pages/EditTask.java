/*
 * On a granted manager check, switches a GalleryPage to editing on the UI thread. Every photo cell
 * enters edit mode, the grid becomes a drag target with the page as its listener, and the action
 * bar is redrawn.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.ui.Casa;

/**
 * Manager answer for Edit: the gallery and its photo cells go into edit mode, and photos can be
 * dragged to reorder them.
 */
public final class EditTask implements ResultCallback {
    public final GalleryPage page;

    public EditTask(GalleryPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        // The answer is moved to the UI thread because cells, the grid view and the bar are
        // changed.
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.editing = true;
                for (PhotoView cell : page.cells) {
                    cell.enterEditMode();
                }
                // With no gridView, no drag listener is set, but the editing flag, the cells and
                // the bar are still updated.
                if (page.gridView != null) {
                    page.gridView.setOnDragListener(page);
                }
                page.updateActionBar();
            }
        });
    }
}
