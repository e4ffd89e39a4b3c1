package app.util;

import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Builds a packet of at most the size given, little-endian (also the DataOutput methods). A write
 * that does not fit throws IOException, unless the writer is growable: then the size is only the
 * budget remaining() counts down from, and the buffer grows.
 */
public class ByteWriter implements DataOutput {
    public byte[] data;
    public final int capacity;
    public boolean growable;
    public int count;

    public ByteWriter(int capacity) {
        this.capacity = capacity;
        this.data = new byte[capacity];
    }

    public void ensure(int more) throws IOException {
        if (more > data.length - count) {
            if (!growable) {
                throw new EOFException("no room for " + more + " bytes, " + remaining() + " left");
            }
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + more));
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
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        ensure(length);
        System.arraycopy(bytes, offset, data, count, length);
        count += length;
    }

    @Override
    public void write(int value) throws IOException {
        writeByte(value);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        writeByte(value ? 1 : 0);
    }

    @Override
    public void writeChar(int value) throws IOException {
        writeShort(value);
    }

    @Override
    public void writeLong(long value) throws IOException {
        ensure(8);
        writeInt((int) value);
        writeInt((int) (value >> 32));
    }

    @Override
    public void writeFloat(float value) throws IOException {
        writeInt(Float.floatToIntBits(value));
    }

    @Override
    public void writeDouble(double value) throws IOException {
        writeLong(Double.doubleToLongBits(value));
    }

    @Override
    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            writeByte(s.charAt(i));
        }
    }

    @Override
    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    /**
     * A 16-bit length, then the UTF-8 bytes.
     */
    @Override
    public void writeUTF(String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        ensure(2 + bytes.length);
        writeShort(bytes.length);
        write(bytes);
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
        return capacity - count;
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
