/*
 * Callback for a DALI short-address change that only logs the old and new address and whether the
 * bus reported success; it leaves the model unchanged.
 */
package veldenia.bus;

import app.bluetooth.invocation.InvocationQueue;
import app.util.Log2;

/**
 * The short-address change a command carries out, reported when it ends.
 */
public final class AddressChange implements InvocationQueue.DaliCallback {
    public final int oldAddress;
    public final int newAddress;

    public AddressChange(int oldAddress, int newAddress) {
        this.oldAddress = oldAddress;
        this.newAddress = newAddress;
    }

    @Override
    public void onDaliResult(boolean ok, byte[] reply) {
        Log2.debug("DALI address " + oldAddress + " -> " + newAddress + (ok ? " done" : " failed"));
    }
}
