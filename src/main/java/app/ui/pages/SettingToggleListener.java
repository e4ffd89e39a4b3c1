/*
 * Checked-change listener that forwards a change of a gateway logging switch to the page's row
 * click handler.
 */
package app.ui.pages;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A logging toggle of the gateway page. It holds the state the page applied, so only a change by
 * the user acts, as a tap on the row.
 */
public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final GatewayPage page;
    public final boolean checked;
    public final View row;

    public SettingToggleListener(GatewayPage page, boolean checked, View row) {
        this.page = page;
        this.checked = checked;
        this.row = row;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a state that differs from the one captured acts. For example, built with checked
        // true, unchecking calls page.onClick(row), while setting it back to true does nothing.
        if (isChecked != this.checked) {
            this.page.onClick(this.row);
        }
    }
}
