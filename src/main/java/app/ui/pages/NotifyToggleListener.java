/*
 * Forwards notify toggle changes to the gateway page as a click on notifyRow.
 */
package app.ui.pages;

import android.widget.CompoundButton;

/**
 * A tap on the notify toggle acts like a tap on its row when it differs from the stored setting.
 */
public final class NotifyToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final GatewayPage page;

    public NotifyToggleListener(GatewayPage page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The row is clicked only when the new state differs from gateway.changed, so a toggle set
        // to the stored value does not trigger the row again; a null gateway ignores the change.
        if (this.page.gateway != null && isChecked != this.page.gateway.changed) {
            this.page.onClick(this.page.notifyRow);
        }
    }
}
