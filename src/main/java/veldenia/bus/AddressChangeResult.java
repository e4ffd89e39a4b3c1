/*
 * Callback that applies a finished DALI address change to the model. On success it readdresses the
 * device and moves the previous holder of the target address into the address the device left.
 */
package veldenia.bus;

import app.bluetooth.invocation.InvocationQueue;

/**
 * A finished address change moves the device to its new address (255: no short address) and the
 * device that held that address, if any, to the old one.
 */
public final class AddressChangeResult implements InvocationQueue.DaliCallback {
    public final DaliDevice other;
    public final int oldAddress;
    public final DaliDevice device;
    public final int newAddress;

    public AddressChangeResult(DaliDevice other, int oldAddress, DaliDevice device, int newAddress) {
        this.other = other;
        this.oldAddress = oldAddress;
        this.device = device;
        this.newAddress = newAddress;
    }

    @Override
    public void onDaliResult(boolean ok, byte[] reply) {
        // A failed command leaves both devices as they were.
        if (!ok) {
            return;
        }
        if (newAddress == 255) {
            device.bus.moveToUnaddressed(device);
        } else {
            device.setAddress(newAddress);
        }
        // Swap example: the device at 5 moves to 7 and other held 7, so other becomes 5. This is
        // skipped when no device held the address or when other is the same device.
        if (other != null && other != device) {
            other.setAddress(oldAddress);
        }
    }
}
