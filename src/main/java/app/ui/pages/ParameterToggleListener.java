/*
 * Keeps a yes/no action parameter in step with its toggle. The edited control is changed only when
 * the toggle differs from the stored value, and then the page checks for changes.
 */
package app.ui.pages;

import android.view.View;
import android.widget.CompoundButton;

import app.model.ActionParameter;

/**
 * Toggle of a yes/no parameter of a button action: the value follows it and the page checks for
 * changes.
 */
public final class ParameterToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final UnitControlSettingsPage page;
    public final ActionParameter param;
    public final View view;

    public ParameterToggleListener(UnitControlSettingsPage page, ActionParameter param, View view) {
        this.page = page;
        this.param = param;
        this.view = view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Boolean.valueOf compares by value with the stored object, so a null or non-Boolean
        // stored value counts as a change, while an equal value skips setValue and checkChanged.
        if (!Boolean.valueOf(checked).equals(page.editedControl.getValue(param))) {
            page.editedControl.setValue(param, checked);
            page.checkChanged();
        }
    }
}
