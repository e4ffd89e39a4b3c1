/*
 * Holds the unit, control-group state and scene for one queued update; only merged can change
 * after construction.
 */
package app.core.gateway.update;

import app.model.ControlGroup;
import app.model.Scene;
import app.model.Unit;

/**
 * One unit state waiting to go out through a gateway. merged marks an update that was sent
 * together with another unit's.
 */
public class GatewayUpdate {
    public final Unit unit;
    public final ControlGroup state;
    public final Scene scene;
    /**
     * Starts false and is set only when the update went out together with another one.
     */
    public boolean merged;

    public GatewayUpdate(Unit unit, ControlGroup state, Scene scene) {
        this.unit = unit;
        this.state = state;
        this.scene = scene;
    }
}
