package app.util;

import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Builds a packet of at most the size given, little-endian. A write that does not fit throws
 * IOException.
 */
public class ByteWriter {
    public final byte[] data;
    public int count;

    public ByteWriter(int capacity) {
        this.data = new byte[capacity];
    }

    public void ensure(int more) throws IOException {
        if (more > remaining()) {
            throw new EOFException("no room for " + more + " bytes, " + remaining() + " left");
        }
    }

    public void writeByte(int value) throws IOException {
        ensure(1);
        data[count++] = (byte) value;
    }

    public void writeShort(int value) throws IOException {
        ensure(2);
        writeByte(value);
        writeByte(value >> 8);
    }

    public void writeUInt16(int value) throws IOException {
        writeShort(value & 0xffff);
    }

    public void writeInt(int value) throws IOException {
        ensure(4);
        writeShort(value);
        writeShort(value >> 16);
    }

    /**
     * Seven bits a byte, low first; the top bit marks that more follow.
     */
    public void writeVarInt(int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            writeByte(value & 0x7f | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public void write(byte[] bytes) throws IOException {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, count, bytes.length);
        count += bytes.length;
    }

    /**
     * Puts the flags byte at offset, a place written before; the size does not change.
     */
    public void writeFlags(int flags, int offset) throws IOException {
        if (offset >= count) {
            throw new IOException("flags offset " + offset + " not written yet");
        }
        data[offset] = (byte) flags;
    }

    public int remaining() {
        return data.length - count;
    }

    public int size() {
        return count;
    }

    public void reset() {
        count = 0;
    }

    /**
     * The buffer itself; the first size() bytes are written.
     */
    public byte[] buffer() {
        return data;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, count);
    }

    /**
     * SHA-256 of the bytes written.
     */
    public byte[] digest() throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(data, 0, count);
        return md.digest();
    }
}
