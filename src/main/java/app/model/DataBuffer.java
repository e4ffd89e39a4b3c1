/*
 * Wraps a zero-filled byte array of fixed length. set writes one byte and throws
 * ArrayIndexOutOfBoundsException for an index outside 0 to size minus one.
 */
package app.model;

/**
 * A fixed-size byte payload filled by index (command data of the Bluetooth link).
 */
public class DataBuffer {
    public final byte[] bytes;

    public DataBuffer(int size) {
        bytes = new byte[size];
    }

    public void set(int index, byte value) {
        bytes[index] = value;
    }
}
