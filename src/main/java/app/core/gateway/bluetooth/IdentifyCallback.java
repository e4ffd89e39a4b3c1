/*
 * A single-method callback that reports which unit input was operated.
 */
package app.core.gateway.bluetooth;

import app.model.Unit;

/**
 * Answer to an identify-input request: the unit whose input was operated, or null on timeout.
 */
public interface IdentifyCallback {
    void onIdentified(Unit unit, int input);
}
