/*
 * Adds per-unit state requests to the base monitor's work. super.requestStates runs first, then
 * one request is made per unit of the network, with a single flush once all of them are queued.
 */
package app.bluetooth.invocation;

import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.ConflictMonitor;
import app.model.Unit;

/**
 * Conflict monitor of a gateway-mode link: besides pushing the states it asks each unit for its
 * own.
 */
public class NewProtocolMonitor extends ConflictMonitor {
    public NewProtocolMonitor(app.core.model.Unit network) {
        super(network);
    }

    @Override
    public void requestStates(ActionRunner runner) {
        super.requestStates(runner);
        for (Unit u : network.getUnits()) {
            runner.requestUnitState(u.deviceId, false, 10000);
        }
        runner.flush();
    }
}
