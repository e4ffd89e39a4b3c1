/*
 * Asks for confirmation before an administrative unpair of the device held by the page's selected
 * cell. Confirming runs an UnpairClickListener built from that page, device and cell, and
 * cancelling does nothing.
 */
package app.ui.pages;

import android.view.View;

import app.device.Device;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public final class AdminUnpairClickListener implements View.OnClickListener {

    public final DevicePage page;

    public AdminUnpairClickListener(DevicePage page) {
        this.page = page;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DevicePage page = this.page;
        DeviceCell cell = page.selectedItem;
        // Nothing happens when no cell is selected or the selected cell holds no device.
        Device device = cell != null ? cell.device : null;
        if (device != null) {
            UiUtils.showDialog(Casa.instance, "AdminUnpair", "Administrative unpair", "Perform administrative unpair using your admin account?\n\nInternet connection is required and operation will be recorded to cloud.", R.string.btn_ok, new UnpairClickListener(page, device, cell), R.string.btn_cancel, null);
        }
    }
}
