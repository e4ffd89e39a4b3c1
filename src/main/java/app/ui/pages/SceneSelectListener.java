/*
 * Selection callback with two modes, chosen by the constructor: a beacon page, or a control
 * settings page plus the parameter to set. The fields of the other mode stay null, and
 * onSelectionChanged checks beaconPage to pick its branch.
 */
package app.ui.pages;

import app.model.ActionParameter;
import app.model.Displayable;
import app.model.Scene;

import java.util.ArrayList;

/**
 * Takes the choice of a SceneSelectFragment: the scene of a beacon, or the value of a control
 * action parameter (one item in the single modes, the whole list otherwise).
 */
public final class SceneSelectListener implements SelectionCallback {
    public final BeaconPage beaconPage;
    public final UnitControlSettingsPage settingsPage;
    public final ActionParameter param;
    public final SceneSelectMode selectMode;

    public SceneSelectListener(BeaconPage page) {
        this.beaconPage = page;
        this.settingsPage = null;
        this.param = null;
        // A beacon takes one scene, so the mode is fixed to single.
        this.selectMode = SceneSelectMode.SceneSelectModeSingle;
    }

    public SceneSelectListener(UnitControlSettingsPage page, ActionParameter param, SceneSelectMode selectMode) {
        this.beaconPage = null;
        this.settingsPage = page;
        this.param = param;
        this.selectMode = selectMode;
    }

    @Override
    public final void onSelectionChanged(ArrayList<Displayable> result) {
        // Takes the first item, or null for an empty result, so an empty choice passes null on to
        // a beacon or to a single-mode parameter.
        Displayable first = result.isEmpty() ? null : result.get(0);
        if (this.beaconPage != null) {
            BeaconPage page = this.beaconPage;
            // The cast relies on the selector offering only scenes for a beacon.
            page.beaconConfig.setScene((Scene) first);
            // The page is marked changed before the summary refresh, and the done button is then
            // shown.
            page.changed = true;
            page.refreshSummary();
            page.showDoneButton(true);
        } else {
            // Both single modes store one item; the multiple, ordered and one-or-two modes store
            // the whole list. For example, two scenes picked in SceneSelectModeOneOrTwo set a list
            // of two.
            boolean single = this.selectMode == SceneSelectMode.SceneSelectModeSingle || this.selectMode == SceneSelectMode.SceneOrUnitSelectModeSingle;
            this.settingsPage.editedControl.setValue(this.param, single ? first : result);
            // checkChanged runs after the value is set, so it sees the new value.
            this.settingsPage.checkChanged();
        }
    }
}
