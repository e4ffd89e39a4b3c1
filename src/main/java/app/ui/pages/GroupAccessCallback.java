/*
 * Receives the answer of the manager access check, and a refusal changes nothing. On a grant the
 * view mode is switched first, then the grid and the bar are rebuilt so both reflect the new mode.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Answer to the unit grid's group button: with manager access the grid enters group building,
 * where lamps are picked for a new group.
 */
public final class GroupAccessCallback implements ResultCallback {
    public final UnitGridPage page;

    public GroupAccessCallback(UnitGridPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (granted) {
            page.applyViewMode(UnitViewMode.UnitViewModeSelectMultipleFromRoot);
            page.refreshGrid();
            page.updateBar();
        }
    }
}
