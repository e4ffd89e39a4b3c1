/*
 * Posted to run once the gateway is ready. It reads the runner of the network's gateway link and
 * reports a boolean through notifyResult.
 */
package app.core.model;

import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.ResultCallback;
import app.core.gateway.GatewayState;

/**
 * Runs once the gateway is ready and reports whether it grants this device access.
 */
public final class GatewayAccessTask implements Runnable {
    public final Unit network;
    public final ResultCallback callback;

    public GatewayAccessTask(Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void run() {
        ActionRunner runner = network.gatewayLink.runner;
        // False when no runner exists or the gateway denied access; any other state counts as
        // access granted.
        network.notifyResult(callback, runner != null && runner.state != GatewayState.GatewayStateAccessDenied);
    }
}
