/*
 * PollTimer subclass whose tick starts a sync of its network.
 */
package app.core.model;

import app.core.gateway.device.PollTimer;

/**
 * Polls a network's cloud copy while polling is enabled, by syncing it when the timer is due.
 */
public final class NetworkPollTimer extends PollTimer {
    public final Unit network;

    public NetworkPollTimer(Unit network) {
        this.network = network;
    }

    @Override
    public void run() {
        // null means no listener is told the result of a poll.
        network.synchronize(null);
    }
}
