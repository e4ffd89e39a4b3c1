/*
 * A toggle change is ignored while the page has no gateway. Otherwise the page's onClick receives
 * moreGatewayRow only when the new toggle value differs from the gateway's state, so a toggle that
 * already matches forwards nothing.
 */
package app.ui.pages;

import android.widget.CompoundButton;

/**
 * A tap on the gateway toggle acts like a tap on its row when it differs from whether the gateway
 * runs on this device (state ordinal 2).
 */
public final class MoreGatewayToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final GatewayPage page;

    public MoreGatewayToggleListener(GatewayPage page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.page.gateway != null && isChecked != (this.page.gateway.getGatewayState().ordinal() == 2)) {
            this.page.onClick(this.page.moreGatewayRow);
        }
    }
}
