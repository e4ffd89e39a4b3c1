/*
 * Presents a device entered by its code as a DeviceBase that reports only the address and product
 * fixture it was built with.
 */
package app.core.gateway;

import app.device.DeviceBase;
import app.model.DeviceAddress;
import app.model.Fixture;

/**
 * A device added by its code (NFC tag or barcode) rather than found over the air: only its address
 * and product are known.
 */
public class ManualDevice extends DeviceBase {
    public final DeviceAddress address;

    public ManualDevice(DeviceAddress address, Fixture fixture) {
        // The base gets null because nothing but the address and fixture is known for such a
        // device.
        super(null);
        this.address = address;
        this.fixture = fixture;
    }

    @Override
    public DeviceAddress getAddress2() {
        return address;
    }

    @Override
    public String name() {
        // Without a fixture the name is null.
        return fixture != null ? fixture.model : null;
    }
}
