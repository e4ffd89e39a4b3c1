/*
 * Handles the choice made in the network list shown for a found device. It holds the page, device
 * and cell, and starts pairing the device into the network that was tapped.
 */
package app.ui.pages;

import android.view.View;

import app.core.model.Unit;
import app.device.Device;

/**
 * Result of the network list shown for a found device: the device is paired into the chosen
 * network.
 */
public final class PairNetworkListener implements View.OnClickListener {
    public final DevicePage page;
    public final Device device;
    public final DeviceCell cell;

    public PairNetworkListener(DevicePage page, Device device, DeviceCell cell) {
        this.page = page;
        this.device = device;
        this.cell = cell;
    }

    @Override
    public final void onClick(View view) {
        // A row whose tag is not a Unit is ignored.
        if (view.getTag() instanceof Unit) {
            Unit network = (Unit) view.getTag();
            // Pairing starts only after manager access is granted on the chosen network;
            // PairDeviceAction receives the page, device, cell and network.
            network.requestAccess(app.model.Role.RoleManager, new PairDeviceAction(page, device, cell, network));
        }
    }
}
