/*
 * Reacts to a pick in the network list of the found-devices popup. The tag and the filter are
 * checked before anything stops, so a tap on a non-network row or a rejected network leaves the
 * popup open. After that it stops the refresh, resets the found-device state in the main UI and
 * closes the popup. It then creates the device page under the list page's parent and shows it.
 */
package app.ui.pages;

import android.view.View;

import app.core.model.Unit;
import app.util.UiUtils;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * "Manage individually": the found-devices popup closes and the nearby devices page opens for
 * pairing into the picked network.
 */
public final class ManageNetworkListener implements View.OnClickListener {
    public final DeviceFoundFragment page;
    public final NetworkFilter filter;
    public final NetworkListPage listPage;

    public ManageNetworkListener(DeviceFoundFragment page, NetworkFilter filter, NetworkListPage listPage) {
        this.page = page;
        this.filter = filter;
        this.listPage = listPage;
    }

    @Override
    public final void onClick(View view) {
        if (!(view.getTag() instanceof Unit) || !this.filter.accept((Unit) view.getTag())) {
            return;
        }
        Unit network = (Unit) view.getTag();
        this.page.stopRefresh();
        Casa.instance.mainUi.resetDeviceFound();
        UiUtils.closePage(Casa.instance, this.page.parentPage, this.page);
        PopupFragment devicePage = PopupFragment.create(DevicePage.class.getName(), this.listPage.parentPage, null, null);
        // setPairing is called only after showPage, with the picked network and a null second
        // argument.
        UI.showPage(devicePage, "NearbyDevicesPage", true, true);
        ((DevicePage) devicePage).setPairing(network, null);
    }
}
