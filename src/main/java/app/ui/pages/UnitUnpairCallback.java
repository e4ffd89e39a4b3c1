/*
 * Logs the unpair outcome and destroys the unit only when the unpair succeeded; a failure leaves
 * the unit as it was.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.model.Unit;
import app.util.Log2;

/**
 * Result of unpairing a unit's device: an unpaired unit is removed from its network.
 */
public final class UnitUnpairCallback implements ResultCallback {
    public final Unit unit;

    public UnitUnpairCallback(Unit unit) {
        this.unit = unit;
    }

    @Override
    public final void onResult(boolean ok) {
        Log2.debug(this.unit + " unpaired=" + ok);
        if (ok) {
            this.unit.destroy();
        }
    }
}
