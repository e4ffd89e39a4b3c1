/*
 * When access is granted, sets the schedule page's editMode flag and rebuilds its actions. A
 * refusal does nothing.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Answer to the schedule page's edit request: with manager access the events can be reordered,
 * added and removed.
 */
public final class EditCallback implements ResultCallback {
    public final SchedulePage page;

    public EditCallback(SchedulePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (granted) {
            page.editMode = true;
            // updateActions runs after the flag is set, so the actions reflect edit mode.
            page.updateActions();
        }
    }
}
