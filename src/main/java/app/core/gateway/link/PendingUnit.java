/*
 * An immutable pair of a network and a device id, both set once in the constructor.
 */
package app.core.gateway.link;

/**
 * A unit id the gateway is adding to a network; allocation skips it.
 */
public class PendingUnit {
    public final app.core.model.Unit network;
    public final int deviceId;

    public PendingUnit(app.core.model.Unit network, int deviceId) {
        this.network = network;
        this.deviceId = deviceId;
    }
}
