/*
 * Converts the picked seconds to minutes and updates gwT1 only on a real change.
 */
package app.ui.pages;

import app.core.model.Unit;

/**
 * Stores the gateway task interval picked in seconds as whole minutes and redraws the slider.
 */
public final class IntervalResultListener implements ValueCallback {
    public final GatewayPage page;

    public IntervalResultListener(GatewayPage page) {
        this.page = page;
    }

    @Override
    public final void onValueSet(int seconds) {
        Unit network = this.page.gateway;
        // Integer division drops leftover seconds, so 150 s becomes 2 minutes. notifyChanged fires
        // only when the minutes differ from gwT1, but the popup layout is refreshed on every pick.
        int minutes = seconds / 60;
        if (minutes != network.gwT1) {
            network.gwT1 = minutes;
            network.notifyChanged();
        }
        this.page.onPopupLayoutChanged();
    }
}
