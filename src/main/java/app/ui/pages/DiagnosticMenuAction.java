/*
 * Callback that shows a two-item diagnostic menu for a DALI device page. It acts only when the
 * given bus and the page's gateway bus both exist and report ready. The granted flag is not
 * consulted.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import veldenia.bus.DaliBus;
import app.bluetooth.device.ResultCallback;
import veldenia.bus.DaliGateway;

public final class DiagnosticMenuAction implements ResultCallback {

    public final DaliDevicePage page;
    public final DaliBus device;

    public DiagnosticMenuAction(DaliDevicePage page, DaliBus device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onResult(boolean granted) {
        DaliDevicePage page = this.page;
        DaliBus device = this.device;
        // If either bus is missing or not ready, the callback returns without showing anything.
        if (device != null && device.isReady()) {
            DaliGateway gateway = page.gateway;
            if (gateway != null && gateway.getBus() != null && page.gateway.getBus().isReady()) {
                ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
                // Both items use the page as their handler, so a selection is delivered back to
                // the page.
                menu.addLabeledItem(R.string.btn_clearMode, "Clear DALI details", page);
                menu.addLabeledItem(R.string.scan_devices, "Scan DALI devices", page);
                // The page hosts the menu, and the string is the tag the menu is shown under.
                menu.showMenu(page, "DiagnisticMenu", null);
            }
        }
    }
}
