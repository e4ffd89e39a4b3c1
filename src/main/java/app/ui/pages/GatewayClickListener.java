/*
 * After a granted admin check, removes one unit. A paired device is unpaired through
 * BluetoothConnector with a UnitUnpairCallback; otherwise the unit is destroyed directly. The page
 * then reloads its current gateway.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.device.Device;
import app.model.Unit;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

/**
 * Admin answer for the gateway list's menu: a paired gateway device is unpaired, any other is
 * deleted from the network, and the list is read again.
 */
public final class GatewayClickListener implements ResultCallback {
    public final GatewayListFragment page;
    public final Unit unit;

    public GatewayClickListener(GatewayListFragment page, Unit unit) {
        this.page = page;
        this.unit = unit;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        Device device = this.unit.getDevice();
        // A unit with no device counts as unpaired and is destroyed.
        if (device != null && device.isPaired()) {
            BluetoothConnector.unpair(device, new UnitUnpairCallback(this.unit));
        } else {
            this.unit.destroy();
        }
        // Setting the page's own gateway again is what makes the list read again.
        this.page.setGateway(this.page.gateway);
    }
}
