/*
 * Models one DALI control gear from the replies it gave. DaliBus creates it by address,
 * receiveDevice fills its status, and handleReply folds query replies into the group mask, the
 * device type or the properties. Fields start at -1 for unknown, and the getters turn them into
 * display text, with "?" for unknown. Address changes must go through setAddress, because it
 * recomputes rowId from the address.
 */
package veldenia.bus;

import app.bluetooth.device.ActionRunner;
import app.model.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One control gear on a DALI bus, as far as its replies told: status byte, group membership,
 * device type and the values read from its memory (properties).
 */
public class DaliDevice {
    public static final int QUERY_DEVICE_TYPE = 0x99;
    public static final int QUERY_GROUPS_0_7 = 0xc0;
    public static final int QUERY_GROUPS_8_15 = 0xc1;
    /**
     * Names of status byte bits 0 to 7, in bit order; statusText relies on that order.
     */
    public static final String[] STATUS_BITS = {"gear failure", "lamp failure", "on", "limit error", "fading",
            "reset", "no short address", "power cycle"};

    public final DaliBus bus;
    public int address;
    public String rowId;
    public String model;
    public String status;
    public byte[] info;
    public final Map<String, Object> properties = new HashMap<>();
    public ActionRunner session;
    public boolean present;
    public boolean answered;
    /**
     * -1 means no status reply yet, which statusText shows as "?".
     */
    public int statusByte = -1;
    /**
     * Stays -1 until the first group query reply; after that, bits 0-15 are groups 0-15.
     */
    public int groupMask = -1;
    public int deviceType = -1;
    public long serial;

    public DaliDevice(DaliBus bus, int address) {
        this.bus = bus;
        setAddress(address);
    }

    public void setAddress(int address) {
        this.address = address;
        // Address 5 gives "DALI.A5" and address 64 gives "DALI.U:64", with the prefix taken from
        // getKeyPrefix.
        rowId = (address <= 63 ? "DALI.A" : getKeyPrefix() + ":") + address;
    }

    /**
     * Text of a DALI status byte: the names of its set bits, "ok" for none, "?" when unknown.
     */
    public static String statusText(int status) {
        if (status < 0) {
            return "?";
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < STATUS_BITS.length; ++i) {
            // Shift binds tighter than &, so this tests bit i. For example, status 5 sets bits 0
            // and 2, giving "gear failure, on".
            if ((status & 1 << i) != 0) {
                names.add(STATUS_BITS[i]);
            }
        }
        return names.isEmpty() ? "ok" : String.join(", ", names);
    }

    /**
     * Reply to the query op: group masks and device type are kept, any other answer goes into
     * the properties under "q" and the opcode in hex.
     */
    public void handleReply(int op, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        int v = data[0] & 0xff;
        if (op == QUERY_GROUPS_0_7) {
            // Each half keeps the other half's byte, and from unknown the other half starts at 0.
            // Example: a groups 0-7 reply of 0x03 on -1 gives 0x0003, then a groups 8-15 reply of
            // 0x01 gives 0x0103.
            groupMask = (groupMask < 0 ? 0 : groupMask & 0xff00) | v;
        } else if (op == QUERY_GROUPS_8_15) {
            groupMask = (groupMask < 0 ? 0 : groupMask & 0xff) | v << 8;
        } else if (op == QUERY_DEVICE_TYPE) {
            deviceType = v;
        } else {
            // Op 0xa0 is stored under "qa0", with the reply's first byte as an int.
            properties.put(String.format(Locale.US, "q%02x", op), v);
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusText() {
        return status;
    }

    public int getStatus() {
        return statusByte;
    }

    public void setSession(ActionRunner session) {
        this.session = session;
    }

    public ActionRunner getConnection() {
        return session;
    }

    public String getTypeName() {
        // An unknown type shows "?", 6 shows "LED", and any other shows "type" and its number.
        return deviceType < 0 ? "?" : deviceType == 6 ? "LED" : "type " + deviceType;
    }

    public String getDeviceType() {
        return getTypeName();
    }

    public String getKeyPrefix() {
        return "DALI.U";
    }

    public String getAddressText() {
        return address <= 63 ? "A" + address : "-";
    }

    public String getName() {
        return "DALI " + getAddressText() + (model != null ? " " + model : "");
    }

    public String getDescription() {
        return model != null ? model : getTypeName();
    }

    public long getSerial() {
        return serial;
    }

    public String getGtin() {
        Object g = properties.get("GTIN");
        return g != null ? String.valueOf(g) : null;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public boolean isModel(String name) {
        return model != null && model.contains(name);
    }

    public boolean isSupported() {
        // Only 255 counts as unsupported, so an unknown type (-1) is treated as supported.
        return deviceType != 255;
    }

    public boolean isKnown() {
        return answered;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean isOffline() {
        return session == null;
    }

    public int getGroupMask() {
        return groupMask;
    }

    public String getGroups() {
        if (groupMask < 0) {
            return "?";
        }
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < 16; ++i) {
            if ((groupMask & 1 << i) != 0) {
                groups.add(String.valueOf(i));
            }
        }
        // Mask 0x0103 gives "0, 1, 8", and a known but empty mask gives "-".
        return groups.isEmpty() ? "-" : String.join(", ", groups);
    }

    public Unit getUnit() {
        return bus.owner.unit;
    }

    /**
     * The unit the bus belongs to.
     */
    public Unit getInfo() {
        return bus.owner.unit;
    }

    @Override
    public String toString() {
        return getName();
    }
}
