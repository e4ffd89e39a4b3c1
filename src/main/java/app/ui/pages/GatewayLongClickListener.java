/*
 * After a granted check, creates a DaliDevicePage for the cell's device and shows it under the tag
 * DALIPage. It then fills in the page's unit, DALI gateway and device.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.device.Device;
import app.model.Unit;
import veldenia.ambi.pages.UI;

/**
 * Manager answer for a tap on a gateway device: its details and DALI bus page opens.
 */
public final class GatewayLongClickListener implements ResultCallback {
    public final GatewayListFragment page;
    public final DeviceCell cell;

    public GatewayLongClickListener(GatewayListFragment page, DeviceCell cell) {
        this.page = page;
        this.cell = cell;
    }

    @Override
    public final void onResult(boolean granted) {
        Device device = this.cell.device;
        // A cell with no device does nothing, even when access is granted.
        if (!granted || device == null) {
            return;
        }
        Unit unit = device.getUnit();
        BaseFragment created = BaseFragment.create(DaliDevicePage.class.getName(), this.page.parentPage, null, null);
        UI.showPage(created, "DALIPage", true, true);
        // The cast holds because the page was created from DaliDevicePage's class name, and it is
        // filled after being shown.
        DaliDevicePage daliPage = (DaliDevicePage) created;
        daliPage.unit = unit;
        // A device with no unit leaves both the unit and the gateway null.
        daliPage.gateway = unit != null ? unit.getDaliGateway() : null;
        daliPage.setDevice(device);
    }
}
