/*
 * When access is granted, switches a UnitGridPage to edit mode and then redraws the grid and the
 * bar. A refusal leaves the page unchanged.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Answer to the unit grid's edit request: with manager access the grid switches to edit mode.
 */
public final class EditAccessCallback implements ResultCallback {
    public final UnitGridPage page;

    public EditAccessCallback(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (granted) {
            // The mode is applied first, so refreshGrid and updateBar both run with edit mode
            // already set.
            page.applyViewMode(UnitViewMode.UnitViewModeEdit);
            page.refreshGrid();
            page.updateBar();
        }
    }
}
