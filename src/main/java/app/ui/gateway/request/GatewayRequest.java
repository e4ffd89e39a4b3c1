/*
 * Requests fresh unit state from a network's gateways.
 */
package app.ui.gateway.request;

import app.bluetooth.device.ActionRunner;
import app.gateway.Gateway;
import app.gateway.hue.HueGateway;
import app.model.Unit;

/**
 * Asks a network's gateways for the current state of its units: each unit over Bluetooth, the
 * lights from a Hue bridge.
 */
public final class GatewayRequest implements Runnable {
    public final app.core.model.Unit network;

    public GatewayRequest(app.core.model.Unit network) {
        this.network = network;
    }

    @Override
    public void run() {
        ActionRunner runner = network.gatewayLink.runner;
        // Without a Bluetooth runner this part is skipped; otherwise a state request is queued for
        // each unit and flush is called once after the loop.
        if (runner != null) {
            for (Unit u : network.getUnits()) {
                runner.requestUnitState(u.deviceId, false, 10000);
            }
            runner.flush();
        }
        // Hue bridges are asked whether or not a runner exists; other gateway kinds are not asked.
        for (Gateway g : network.gatewayLink.getGateways()) {
            if (g instanceof HueGateway) {
                ((HueGateway) g).fetchState();
            }
        }
    }
}
