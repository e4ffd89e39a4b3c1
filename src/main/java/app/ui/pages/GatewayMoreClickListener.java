/*
 * On a granted check, opens a GatewayPage for the list's gateway.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.pages.UI;

/**
 * Manager answer for the "this device as gateway" row: the gateway page of the network opens.
 */
public final class GatewayMoreClickListener implements ResultCallback {
    public final GatewayListFragment page;

    public GatewayMoreClickListener(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        // The page is created from GatewayPage's class name and shown first; the same fragment
        // object gets the gateway afterwards.
        PopupFragment created = PopupFragment.create(GatewayPage.class.getName(), this.page.parentPage, null, null);
        UI.showPage(created, "GatewayPage", true, true);
        ((GatewayPage) created).gateway = this.page.gateway;
    }
}
