/*
 * On confirmation, dims every unit of the network that FirmwareUpdatePage flags as TED firmware to
 * full level, then reports true so the caller goes on.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;
import app.model.Unit;

import java.util.List;

/**
 * OK of the TED firmware warning: every unit with the affected firmware is set to 100 % before the
 * update goes on.
 */
public final class TedConfirmCallback implements DialogInterface.OnClickListener {
    /**
     * Fully qualified because app.model.Unit holds the short name here; the network and its member
     * units are different Unit types.
     */
    public final app.core.model.Unit network;
    public final ResultCallback callback;

    public TedConfirmCallback(app.core.model.Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With no network or no unit list the dimming is skipped, but the callback still gets
        // true.
        List<Unit> units = this.network != null ? this.network.getUnits() : null;
        if (units != null) {
            for (Unit unit : units) {
                if (FirmwareUpdatePage.isTedFirmware(unit.getDevice())) {
                    unit.dim(1.0f);
                }
            }
        }
        this.callback.onResult(true);
    }
}
