/*
 * Holds a six-byte address with value equality, unsigned byte-wise ordering and two text forms.
 * parse reads back both hexString's form and the colon form.
 */
package app.model;

import java.util.Arrays;
import java.util.Locale;

/**
 * A 6-byte device (Bluetooth) address. Stored and parsed as 12 hex digits.
 */
public class DeviceAddress implements Comparable<DeviceAddress> {
    public final byte[] bytes;

    public DeviceAddress(byte[] bytes) {
        // copyOf pads a shorter array with zeros and cuts a longer one to six bytes. It also keeps
        // the caller's array out of this object.
        this.bytes = Arrays.copyOf(bytes, 6);
    }

    /**
     * Reads 12 hex digits; separators such as ':' are skipped. Anything else, or null, gives null.
     */
    public static DeviceAddress parse(String s) {
        if (s == null) {
            return null;
        }
        // Only ':' and '-' may separate the digits. Any other non-hex character is dropped here
        // but not in the second length, so the lengths differ: "AA:BB:CC:DD:EE:FF" gives 12 both
        // ways, while "AA BB CC DD EE FF" gives 12 and 17 and returns null. An empty string fails
        // too.
        String hex = s.replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() != 12 || hex.length() != s.replace(":", "").replace("-", "").length()) {
            return null;
        }
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            // Each pair of digits becomes one byte, first pair first; values over 127 wrap to
            // negative bytes.
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new DeviceAddress(b);
    }

    /**
     * 12 upper-case hex digits, the form parse reads.
     */
    public String hexString() {
        StringBuilder sb = new StringBuilder(12);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * "AA:BB:CC:DD:EE:FF".
     */
    public String toDisplayString() {
        StringBuilder sb = new StringBuilder(17);
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public int compareTo(DeviceAddress other) {
        for (int i = 0; i < 6; i++) {
            // Masking with 0xff compares the bytes as 0 to 255, so 0x80 sorts after 0x7F, and the
            // difference fits an int.
            int d = (bytes[i] & 0xff) - (other.bytes[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeviceAddress && Arrays.equals(bytes, ((DeviceAddress) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toDisplayString();
    }
}
