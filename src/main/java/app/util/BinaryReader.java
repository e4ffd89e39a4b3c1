package app.util;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a packet, little-endian, as ByteWriter writes it. Reading past the end throws
 * EOFException.
 */
public class BinaryReader {
    public final byte[] data;
    public int position;
    public int mark;

    public BinaryReader(byte[] data) {
        this.data = data;
    }

    public void require(int count) throws EOFException {
        if (position + count > data.length) {
            throw new EOFException("need " + count + " bytes at " + position + " of " + data.length);
        }
    }

    public byte readByte() throws IOException {
        require(1);
        return data[position++];
    }

    /**
     * A byte of flag bits, 0 to 255.
     */
    public int readFlags() throws IOException {
        return readByte() & 0xff;
    }

    public int readUnsignedShort() throws IOException {
        return readFlags() | readFlags() << 8;
    }

    public int readInt() throws IOException {
        return readUnsignedShort() | readUnsignedShort() << 16;
    }

    /**
     * A number as ByteWriter.writeVarInt writes it.
     */
    public int readValue() throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = readFlags();
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /**
     * A length byte, then that many bytes of UTF-8.
     */
    public String readString() throws IOException {
        return new String(readBytes(readFlags()), StandardCharsets.UTF_8);
    }

    public byte[] readBytes(int count) throws IOException {
        require(count);
        byte[] bytes = Arrays.copyOfRange(data, position, position + count);
        position += count;
        return bytes;
    }

    public void readInto(ByteWriter writer, int count) throws IOException {
        require(count);
        writer.ensure(count);
        System.arraycopy(data, position, writer.data, writer.count, count);
        writer.count += count;
        position += count;
    }

    public void skip(int count) throws IOException {
        require(count);
        position += count;
    }

    /**
     * Remembers the position for reset; the limit is not used.
     */
    public void mark(int readLimit) {
        mark = position;
    }

    public void reset() {
        position = mark;
    }

    public int available() {
        return data.length - position;
    }

    public int position() {
        return position;
    }

    public int getLength() {
        return data.length;
    }

    /**
     * The packet itself, not a copy.
     */
    public byte[] buffer() {
        return data;
    }

    /**
     * The format version of a notified packet: its leading byte.
     */
    public int version() {
        return data.length > 0 ? data[0] & 0xff : 0;
    }
}
