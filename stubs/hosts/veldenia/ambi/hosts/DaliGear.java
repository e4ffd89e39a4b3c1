// Stand-in for one DALI control gear on the bus of a Bluetooth DALI gateway (BtLamp with gear).
package veldenia.ambi.hosts;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Forward frames are an address byte and an opcode: bit 0 of the address set means a command,
 * clear a direct level; 0xff broadcasts, 0x80-0x9f address groups, 0xa3 loads the DTR. Queries
 * answer one backward frame each.
 */
public class DaliGear {
    public int address;
    public int level;
    public int groups;
    public int deviceType = 6;
    public int dtr;
    public boolean gearFailure;
    public boolean lampFailure;

    public DaliGear(int address) {
        this.address = address;
    }

    public synchronized int status() {
        return (gearFailure ? 1 : 0) | (lampFailure ? 2 : 0) | (level > 0 ? 4 : 0) | (address > 63 ? 0x40 : 0);
    }

    public boolean addressed(int a) {
        if (a >= 0xfe) {
            return true;
        }
        if ((a & 0x80) == 0) {
            return address <= 63 && a >> 1 == address;
        }
        return (a & 0xe0) == 0x80 && (groups >> (a >> 1 & 15) & 1) != 0;
    }

    /**
     * The answer of a query, null for anything else.
     */
    public synchronized Integer execute(int a, int op) {
        if ((a & 1) == 0) {
            if (op != 0xff) {
                level = op;
            }
            return null;
        }
        // Real DALI gear takes ADD TO GROUP, REMOVE FROM GROUP and STORE DTR AS SHORT ADDRESS only
        // when sent twice in a row; here one frame does it.
        if (op >= 0x60 && op <= 0x6f) {
            groups |= 1 << (op & 15);
        } else if (op >= 0x70 && op <= 0x7f) {
            groups &= ~(1 << (op & 15));
        }
        switch (op) {
            case 0x00:
                level = 0;
                return null;
            case 0x05:
                level = 254;
                return null;
            case 0x06:
                level = 1;
                return null;
            case 0x80:
                address = dtr == 0xff ? 255 : dtr >> 1 & 63;
                return null;
            case 0x90:
                return status();
            case 0x99:
                return deviceType;
            case 0xa0:
                return level;
            case 0xc0:
                return groups & 0xff;
            case 0xc1:
                return groups >> 8 & 0xff;
            default:
                return null;
        }
    }

    /**
     * One transfer of the app (replies expected, then the forward frames): status 0 (executed)
     * and the backward frames received, at most as many as expected.
     */
    public static byte[] execute(List<DaliGear> bus, byte[] transfer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        int replies = transfer.length > 0 ? transfer[0] & 0xff : 0;
        for (int i = 1; i + 1 < transfer.length; i += 2) {
            int a = transfer[i] & 0xff, op = transfer[i + 1] & 0xff;
            for (DaliGear g : bus) {
                if (a == 0xa3) {
                    g.dtr = op;
                } else if (g.addressed(a)) {
                    Integer r = g.execute(a, op);
                    // Each addressed gear's answer is kept; on a real DALI bus, several answers to
                    // one query collide into one corrupted frame.
                    if (r != null && out.size() <= replies) {
                        out.write(r);
                    }
                }
            }
        }
        return out.toByteArray();
    }
}
