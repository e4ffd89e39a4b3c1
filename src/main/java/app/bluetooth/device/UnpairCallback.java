/*
 * Wraps a ResultCallback so the unit's updating flag is cleared whether or not the unpair
 * succeeded, then forwards the same result. Either reference may be null.
 */
package app.bluetooth.device;

import app.model.Unit;

/**
 * Ends the unit's updating state before the caller hears the unpair result.
 */
public final class UnpairCallback implements ResultCallback {
    public final Unit unit;
    public final ResultCallback callback;

    public UnpairCallback(Unit unit, ResultCallback callback) {
        this.unit = unit;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean ok) {
        if (unit != null) {
            unit.updating = false;
        }
        if (callback != null) {
            callback.onResult(ok);
        }
    }
}
