/*
 * Keeps the model of one unit's DALI bus: the device list, the next free unaddressed number, the
 * bus values and the one exclusive command in flight. Device-list methods synchronize on the bus
 * itself and value methods on the values map. getQueue reaches the invocation queue through the
 * owner's unit, session and gateway link each time it is called. Commands come from newCommand and
 * report back through onCommandDone, and receiveDevice records a device's status reply.
 */
package veldenia.bus;

import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.DaliCommand;
import app.bluetooth.invocation.InvocationQueue;
import app.model.UnitDetails;
import app.ui.bus.dali.DeviceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DALI bus behind one unit (a DALI gateway or a lamp with a DALI interface): the devices found
 * on it, by short address (0-63; above 63 they have none yet), and the bus values. Commands reach
 * the bus through the invocation queue of the unit's network.
 */
public class DaliBus {
    public final UnitDetails owner;
    public final List<DaliDevice> devices = new ArrayList<>();
    public final Map<String, Object> values = new HashMap<>();
    public DaliCommand current;
    /**
     * Next number handed to a device that lost its short address. It only grows, so such devices
     * never share a number.
     */
    public int nextUnaddressed = 64;

    public DaliBus(UnitDetails owner) {
        this.owner = owner;
    }

    /**
     * Returns null when the owner has no unit, the unit has no session, or the gateway link's
     * runner is not an invocation queue; isConnected and isReady treat null as false.
     */
    public InvocationQueue getQueue() {
        if (owner.unit == null || owner.unit.session == null) {
            return null;
        }
        ActionRunner runner = owner.unit.session.gatewayLink.runner;
        return runner instanceof InvocationQueue ? (InvocationQueue) runner : null;
    }

    public boolean isConnected() {
        InvocationQueue q = getQueue();
        return q != null && q.isConnected();
    }

    public boolean isReady() {
        InvocationQueue q = getQueue();
        return q != null && q.isReady();
    }

    /**
     * An exclusive command cancels the one still running.
     */
    public DaliCommand newCommand(boolean exclusive, InvocationQueue.DaliCallback callback) {
        // Example: an exclusive command A is current, and a new exclusive B cancels A and becomes
        // current. A non-exclusive command neither cancels nor replaces the current one.
        DaliCommand command = new DaliCommand(this, exclusive, callback);
        if (exclusive) {
            DaliCommand old = current;
            if (old != null) {
                old.cancel();
            }
            current = command;
        }
        return command;
    }

    public void onCommandDone(DaliCommand command) {
        // Identity check, so a cancelled command that finishes after its successor took over does
        // not clear the successor.
        if (current == command) {
            current = null;
        }
    }

    public synchronized int getDeviceCount() {
        return devices.size();
    }

    /**
     * Returns a new list, so callers may iterate it while the bus changes.
     */
    public synchronized List<DaliDevice> getAddressedDevices() {
        List<DaliDevice> list = new ArrayList<>();
        for (DaliDevice d : devices) {
            if (d.address <= 63) {
                list.add(d);
            }
        }
        return list;
    }

    public synchronized List<DaliDevice> getUnaddressedDevices() {
        List<DaliDevice> list = new ArrayList<>();
        for (DaliDevice d : devices) {
            if (d.address > 63) {
                list.add(d);
            }
        }
        return list;
    }

    public synchronized DaliDevice findDevice(int address) {
        for (DaliDevice d : devices) {
            if (d.address == address) {
                return d;
            }
        }
        return null;
    }

    public synchronized DaliDevice findOrCreateDevice(int address) {
        // findDevice re-enters the same lock, so lookup and add happen together and two calls for
        // one address cannot create two devices.
        DaliDevice d = findDevice(address);
        if (d == null) {
            d = new DaliDevice(this, address);
            devices.add(d);
        }
        return d;
    }

    public synchronized void removeDevice(DaliDevice device) {
        devices.remove(device);
    }

    /**
     * A device lost its short address (255): it is kept under a number above 63.
     */
    public synchronized void moveToUnaddressed(DaliDevice device) {
        device.setAddress(nextUnaddressed++);
    }

    public void putValue(Object value, String key) {
        synchronized (values) {
            values.put(key, value);
        }
        // Every stored value flags the owner for write-back, even when the value is unchanged.
        owner.needsWriteBack = true;
    }

    public Object getValue(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    public boolean hasFlag(String key) {
        // Only a stored Boolean.TRUE counts; a missing key, null or any other value gives false.
        return Boolean.TRUE.equals(getValue(key));
    }

    /**
     * A status reply of the device: the device is present and its status byte read. Returns the
     * device that holds the reply, which is the given one.
     */
    public static DaliDevice receiveDevice(DaliDevice device, byte[] data, DeviceListener listener) {
        device.present = true;
        device.answered = true;
        if (data != null && data.length > 0) {
            // Masking turns the signed byte into 0-255. A byte of -124 becomes 132, whose bits 2
            // and 7 give the text "on, power cycle".
            device.statusByte = data[0] & 0xff;
            device.setStatus(DaliDevice.statusText(device.statusByte));
        }
        // The session is the current queue, possibly null, and a null session makes the device
        // report offline.
        device.session = device.bus.getQueue();
        if (listener != null) {
            listener.onDeviceUpdated(device);
        }
        return device;
    }

    @Override
    public String toString() {
        return "DaliBus(" + (owner.unit != null ? owner.unit.deviceId : 0) + ", " + devices.size() + " devices)";
    }
}
