/*
 * Forwards toggle changes on the timer option to the same click handler the whole row uses.
 */
package app.ui.pages;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A tap on the toggle itself acts like a tap on its row. The row's click sets the toggle to the
 * new value, which then matches the options and does nothing more.
 */
public final class ActivateTimersListener implements CompoundButton.OnCheckedChangeListener {
    public final ControlOptionsPage page;
    public final View row;

    public ActivateTimersListener(ControlOptionsPage page, View row) {
        this.page = page;
        this.row = row;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This check stops a loop. When the row handler sets the toggle, the value already equals
        // the options, so onClick is not called a second time.
        if (isChecked != this.page.controlOptions.activateTimersAfterStartup) {
            this.page.onClick(this.row);
        }
    }
}
