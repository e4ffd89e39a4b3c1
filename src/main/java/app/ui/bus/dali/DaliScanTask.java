/*
 * Scans DALI short addresses one at a time. Each status query's callback records the result and
 * then starts the query for the next address, so the queries run in sequence. cancel sets a flag
 * and cancels the current command, and the flag stops the chain even if a reply still arrives.
 */
package app.ui.bus.dali;

import app.bluetooth.device.DaliCommand;

import veldenia.bus.DaliBus;
import veldenia.bus.DaliDevice;

/**
 * Walks the short addresses from resumeAddress to 63 with a status query each. A device that
 * answers is reported to the listener (op 0); lastAddress is the highest address that answered.
 * The listener hears onScanFinished(this) at the end.
 */
public class DaliScanTask {
    public final DaliBus bus;
    public DeviceListener listener;
    public boolean active;
    public boolean cancelled;
    public int resumeAddress;
    public int lastAddress = -1;
    public int address;
    public DaliCommand command;

    public DaliScanTask(DaliBus bus) {
        this.bus = bus;
    }

    public void start(DaliBus bus) {
        cancelled = false;
        address = resumeAddress;
        // lastAddress starts one below the first address, so with resumeAddress 10 and no answers
        // it stays at 9.
        lastAddress = resumeAddress - 1;
        next(bus);
    }

    public void next(final DaliBus bus) {
        if (cancelled) {
            return;
        }
        if (address > 63 || !bus.isConnected()) {
            if (listener != null) {
                listener.onScanFinished(this);
            }
            return;
        }
        final int a = address;
        command = bus.newCommand(false, (ok, reply) -> {
            if (cancelled) {
                return;
            }
            if (ok && reply != null && reply.length > 0) {
                lastAddress = a;
                DaliDevice device = bus.findOrCreateDevice(a);
                if (listener != null) {
                    listener.onMessage(device, 0, reply);
                }
            } else {
                // On no answer, a device already known at this address is marked as not answering;
                // no new device is created.
                DaliDevice device = bus.findDevice(a);
                if (device != null && listener != null) {
                    device.answered = false;
                    listener.onDeviceStatus(device);
                }
            }
            // Advances from the captured address, not from the field, and then queries the next
            // one.
            address = a + 1;
            next(bus);
        });
        command.setTarget(a);
    }

    public void cancel() {
        cancelled = true;
        DaliCommand c = command;
        if (c != null) {
            c.cancel();
        }
    }
}
