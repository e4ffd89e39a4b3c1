/*
 * Collects a command body, then frames and writes it. frame prepends a 5-byte header and the
 * device's extra bytes, and appends a truncated SHA-256 signature when signing. send passes the
 * frame through the device and writes it with response to a characteristic. The body budget is the
 * MTU left after the ATT header and OVERHEAD, but the buffer may grow past it.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.util.ByteWriter;
import app.util.Log2;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Body of one command for a device; the size is the budget remaining() reports (the link's MTU
 * for createWriter), but a body may grow beyond it (pair requests with a key store). send frames
 * it: format, command type, auth type, a 16-bit counter, the device's extra bytes, the body and,
 * unless plain, a 4-byte signature (the start of SHA-256 over the device's signing key and the
 * frame; without a key the frame goes unsigned).
 */
public class CommandWriter extends ByteWriter {
    /**
     * Five header bytes (format, type, auth, two counter bytes) plus 4 signature bytes; the
     * device's extra bytes are not counted.
     */
    public static final int OVERHEAD = 5 + 4;

    public final BtDevice device;
    public final AuthType auth;
    public final boolean plain;
    public final int type;
    public boolean timeSync;

    public CommandWriter(BtDevice device, AuthType auth, int size, boolean plain, int type) {
        super(size);
        // Growable so an oversized body still fits; remaining() only guides where callers split.
        growable = true;
        this.device = device;
        this.auth = auth;
        this.plain = plain;
        this.type = type;
    }

    /**
     * A signed command with a body of up to the link's MTU.
     */
    public CommandWriter(BtDevice device, int type, AuthType auth) {
        // An MTU of 185 gives 185 - 3 - 9 = 173 body bytes.
        this(device, auth, device.getMtu() - 3 - OVERHEAD, false, type);
    }

    public byte[] frame(int format, int counter) throws IOException {
        byte[] body = toByteArray();
        // Initial capacity leaves 32 spare bytes beyond header, signature and body.
        ByteWriter w = new ByteWriter(OVERHEAD + 32 + body.length);
        w.writeByte(format);
        w.writeByte(type);
        w.writeByte(auth.ordinal());
        // Only the low 16 bits go out: counter 70000 is written as 4464.
        w.writeShort(counter & 0xffff);
        device.writeExtra(w, counter);
        w.write(body);
        byte[] data = w.toByteArray();
        byte[] key = device.getSigningKey();
        // Plain frames and devices without a key go out with no signature bytes at all.
        if (plain || key == null) {
            return data;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The key is hashed before the frame, and only the first 4 of the 32 digest bytes are
            // appended.
            md.update(key);
            md.update(data);
            byte[] sig = Arrays.copyOf(md.digest(), 4);
            byte[] out = Arrays.copyOf(data, data.length + sig.length);
            System.arraycopy(sig, 0, out, data.length, sig.length);
            return out;
        } catch (Exception x) {
            // A missing algorithm surfaces as an IOException, which send logs and reports as
            // false.
            throw new IOException(x);
        }
    }

    /**
     * Writes the framed command to chr; false when the link or the write is refused.
     */
    public boolean send(BluetoothGattCharacteristic chr, int format, int counter) {
        BluetoothGatt gatt = device.gatt;
        if (gatt == null || chr == null) {
            return false;
        }
        try {
            byte[] data = device.passThrough(frame(format, counter));
            // The default write type asks for a response, which is the ack each write waits for.
            chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return chr.setValue(data) && gatt.writeCharacteristic(chr);
        } catch (IOException x) {
            Log2.error(device + " send " + x, x);
            return false;
        }
    }
}
