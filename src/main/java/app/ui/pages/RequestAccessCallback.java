/*
 * Result callback that switches a PhotoPage into edit mode when access is granted; a refusal
 * leaves the page untouched.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Answer to the photo page's edit request: with manager access the photo opens for editing.
 */
public final class RequestAccessCallback implements ResultCallback {
    public final PhotoPage page;

    public RequestAccessCallback(PhotoPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (granted) {
            // The flag is set before the action bar and popup layout are refreshed, so both redraw
            // for edit mode.
            page.editMode = true;
            page.refreshActionBar();
            page.onPopupLayoutChanged();
        }
    }
}
