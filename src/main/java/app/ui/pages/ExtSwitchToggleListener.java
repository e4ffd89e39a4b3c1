/*
 * Forwards a change of the external bridge toggle to GatewayPage.onClick with the page's
 * extSwitchRow.
 */
package app.ui.pages;

import android.widget.CompoundButton;

/**
 * A tap on the external bridge toggle acts like a tap on its row when it differs from the stored
 * setting.
 */
public final class ExtSwitchToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final GatewayPage page;

    public ExtSwitchToggleListener(GatewayPage page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A page with no gateway ignores the toggle. With a gateway, an equal value is ignored, so
        // the toggle update made by the row click does not click again.
        if (this.page.gateway != null && isChecked != this.page.gateway.externalBridgeEnabled) {
            this.page.onClick(this.page.extSwitchRow);
        }
    }
}
