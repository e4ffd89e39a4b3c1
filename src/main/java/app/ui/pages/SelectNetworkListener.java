/*
 * Click handler of a network choice list: the clicked view's tag carries the network unit, which
 * is checked against the filter before the network is joined.
 */
package app.ui.pages;

import android.view.View;

import app.core.model.Unit;

/**
 * The network picked for the found devices is joined. Anything else ends the choice and gives the
 * buttons back.
 */
public final class SelectNetworkListener implements View.OnClickListener {
    public final DeviceFoundFragment page;
    public final NetworkFilter filter;

    public SelectNetworkListener(DeviceFoundFragment page, NetworkFilter filter) {
        this.page = page;
        this.filter = filter;
    }

    @Override
    public final void onClick(View view) {
        // A tag that is not a Unit, or a network the filter rejects, goes to the else branch.
        if (view.getTag() instanceof Unit && this.filter.accept((Unit) view.getTag())) {
            this.page.joinNetwork((Unit) view.getTag());
        } else {
            // busy is cleared before the buttons are enabled again.
            this.page.busy = false;
            this.page.updateButtons(true);
        }
    }
}
