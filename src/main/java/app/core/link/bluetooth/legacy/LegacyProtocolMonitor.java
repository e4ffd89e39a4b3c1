/*
 * A ConflictMonitor subclass that adds nothing beyond passing the network to the base constructor.
 */
package app.core.link.bluetooth.legacy;

import app.bluetooth.device.ConflictMonitor;

/**
 * Conflict monitor of a legacy link: the lamps only take pushed states.
 */
public class LegacyProtocolMonitor extends ConflictMonitor {
    public LegacyProtocolMonitor(app.core.model.Unit network) {
        super(network);
    }
}
