/*
 * Base of the gateways a network drives. Each keeps the network it was made for and must implement
 * starting, stopping and closing, listing units, and pushing states, fades and ticks to its lamps.
 */
package app.gateway;

import app.core.gateway.update.GatewayUpdate;
import app.model.ControlGroup;
import app.model.Scene;
import app.model.Unit;

import java.util.List;

/**
 * A path from a network to its lamps (the Bluetooth mesh or a Hue bridge). The network's
 * GatewayLink hands unit states and fades to each of its gateways.
 */
public abstract class Gateway {
    public app.core.model.Unit network;

    public Gateway(app.core.model.Unit network) {
        this.network = network;
    }

    public abstract void start();

    public abstract void stop();

    /**
     * Stops and lets go of the network.
     */
    public abstract void detach();

    public abstract void close();

    public abstract void checkNetwork();

    public abstract boolean isAvailable();

    public abstract List<Unit> getUnits();

    /**
     * Takes a batch of updates at once; applyState handles a single unit.
     */
    public abstract void applyStates(List<GatewayUpdate> changes);

    public abstract void applyState(Unit unit, ControlGroup state, Scene scene);

    public abstract void applyFade(float level, Scene scene);

    public abstract void onUnitTick(float dt, float x, float y, Unit unit);
}
