/*
 * Callback for one finished group command: when ok is true it sets bit number group in the
 * device's groupMask for an add, or clears it otherwise; when ok is false the mask is left as it
 * was.
 */
package veldenia.bus;

import app.bluetooth.invocation.InvocationQueue;

/**
 * A finished group command adds the device to the group or removes it.
 */
public final class GroupChange implements InvocationQueue.DaliCallback {
    public final DaliDevice device;
    public final boolean add;
    public final int group;

    public GroupChange(DaliDevice device, boolean add, int group) {
        this.device = device;
        this.add = add;
        this.group = group;
    }

    @Override
    public void onDaliResult(boolean ok, byte[] reply) {
        if (!ok) {
            return;
        }
        // A negative mask counts as no groups, so a mask of -1 with add and group 3 gives 0 | 8 =
        // 8.
        int mask = Math.max(device.groupMask, 0);
        device.groupMask = add ? mask | 1 << group : mask & ~(1 << group);
    }
}
