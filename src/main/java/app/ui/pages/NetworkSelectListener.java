/*
 * Taps whose tag is not a Unit, such as a cancel row, do nothing. The gateway is set before
 * updateViews and requestPairing, so both use the chosen network.
 */
package app.ui.pages;

import android.view.View;

import app.core.model.Unit;

/**
 * The network picked for the Hue bridge becomes the pairing target, and pairing is requested.
 */
public final class NetworkSelectListener implements View.OnClickListener {
    public final HuePairingPage page;

    public NetworkSelectListener(HuePairingPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        if (view.getTag() instanceof Unit) {
            this.page.gateway = (Unit) view.getTag();
            this.page.updateViews();
            this.page.requestPairing();
        }
    }
}
