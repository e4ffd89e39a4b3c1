/*
 * Writes the picked seconds into the edited control for this parameter. Then checkChanged compares
 * the edited control with the saved state after every pick.
 */
package app.ui.pages;

import app.model.ActionParameter;

/**
 * Interval picked for a time parameter of a button action: it is stored and the page checks
 * for changes.
 */
public final class IntervalPickedListener implements ValueCallback {
    public final UnitControlSettingsPage page;
    public final ActionParameter param;

    public IntervalPickedListener(UnitControlSettingsPage page, ActionParameter param) {
        this.page = page;
        this.param = param;
    }

    @Override
    public void onValueSet(int seconds) {
        page.editedControl.setValue(param, seconds);
        page.checkChanged();
    }
}
