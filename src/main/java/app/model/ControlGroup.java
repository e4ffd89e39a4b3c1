/*
 * Stores a fixture state as a bit string of fixed length. The bits are held in long words, and
 * every accessor works by bit index, so callers never handle the words directly. fromBytes, read
 * and parse build states from bytes, a stream or text. toBytes and encode produce bytes and text
 * again. writeBits and getBit edit and read single fields. fromBytes masks off bits beyond length,
 * and writeBits drops them, so equality can compare whole words.
 */
package app.model;

import app.util.BinaryReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * A fixture state: length bits, packed little-endian (bit 0 is the low bit of the first byte), held
 * in 64-bit words with words[0] the lowest. Controls read and write their bitLength bits at their
 * bitOffset.
 */
public class ControlGroup {
    /**
     * A negative length passed to the constructor is clamped to 0.
     */
    public final int length;
    public final int byteLength;
    public final long[] words;

    public ControlGroup(int length) {
        this.length = Math.max(0, length);
        // Rounds up to whole bytes: 12 bits take 2 bytes.
        this.byteLength = (this.length + 7) / 8;
        // At least two words: FixtureControl.readBits always reads words 0 and 1.
        this.words = new long[Math.max(2, (this.length + 63) / 64)];
    }

    /**
     * Shifts the multi-word value right by count bits, moving high words into low ones.
     */
    public static void shiftRight(int count, long[] words) {
        if (count <= 0) {
            return;
        }
        // For count 70: wordShift 1, bitShift 6.
        int wordShift = count / 64, bitShift = count % 64;
        // Ascending order makes the in-place shift work, because each word reads only its own or
        // higher source words, which are not yet overwritten. Words shifted in from beyond the
        // array become zero.
        for (int i = 0; i < words.length; i++) {
            int src = i + wordShift;
            long low = src < words.length ? words[src] : 0;
            long high = src + 1 < words.length ? words[src + 1] : 0;
            // A separate case is needed for bitShift 0, because Java masks a long shift count:
            // high << 64 would shift by 0 and OR the whole next word in.
            words[i] = bitShift == 0 ? low : (low >>> bitShift) | (high << (64 - bitShift));
        }
    }

    /**
     * Writes the low bitCount bits of value at bitOffset. Bits outside the state are dropped.
     */
    public void writeBits(int bitOffset, int bitCount, long value) {
        // Bit by bit, so fields may straddle byte and word edges. writeBits(6, 4, 0b1011) sets
        // bits 6, 7 and 9 and clears bit 8. At most 64 bits are taken, since value holds no more.
        for (int i = 0; i < bitCount && i < 64; i++) {
            int bit = bitOffset + i;
            if (bit < 0 || bit >= length) {
                continue;
            }
            long mask = 1L << (bit % 64);
            if ((value >>> i & 1L) != 0) {
                words[bit / 64] |= mask;
            } else {
                words[bit / 64] &= ~mask;
            }
        }
    }

    public boolean getBit(int bit) {
        // Out-of-range indices read as false rather than throwing.
        return bit >= 0 && bit < length && (words[bit / 64] >>> (bit % 64) & 1L) != 0;
    }

    /**
     * The byte at this index of the state (bits 8 * index to 8 * index + 7); 0 outside it.
     */
    public int valueAt(int index) {
        // Byte index lives in word index / 8: index 9 is bits 8 to 15 of words[1].
        return index >= 0 && index < byteLength ? (int) (words[index / 8] >>> (8 * (index % 8))) & 0xff : 0;
    }

    /**
     * True when both states have the same length and agree on every bit from firstBit on.
     */
    public boolean matches(ControlGroup other, int firstBit) {
        if (other == null || other.length != length) {
            return false;
        }
        // A negative firstBit compares from bit 0; only bits below length are looked at.
        for (int bit = Math.max(0, firstBit); bit < length; bit++) {
            if (getBit(bit) != other.getBit(bit)) {
                return false;
            }
        }
        return true;
    }

    public ControlGroup copy() {
        ControlGroup c = new ControlGroup(length);
        // Same length gives the same word count, so the whole array copies into an independent
        // one.
        System.arraycopy(words, 0, c.words, 0, words.length);
        return c;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[byteLength];
        for (int i = 0; i < byteLength; i++) {
            // Byte i comes from bits 8 * (i % 8) to 8 * (i % 8) + 7 of word i / 8, the reverse of
            // fromBytes.
            bytes[i] = (byte) (words[i / 8] >>> (8 * (i % 8)));
        }
        return bytes;
    }

    public static ControlGroup fromBytes(byte[] bytes, int length) {
        ControlGroup c = new ControlGroup(length);
        // Missing bytes leave zeros; bytes beyond byteLength are ignored.
        for (int i = 0; i < bytes.length && i < c.byteLength; i++) {
            c.words[i / 8] |= (bytes[i] & 0xffL) << (8 * (i % 8));
        }
        // bits beyond length are not part of the state
        if (length % 64 != 0 && c.words.length > length / 64) {
            // For length 12 and bytes ff ff, word 0 is masked with 0xfff. Without this, stray high
            // bits would make equals and hashCode differ for the same state.
            c.words[length / 64] &= (1L << (length % 64)) - 1;
            for (int i = length / 64 + 1; i < c.words.length; i++) {
                c.words[i] = 0;
            }
        }
        return c;
    }

    /**
     * Reads a state of length bits as (length + 7) / 8 bytes.
     */
    public static ControlGroup read(BinaryReader reader, int length) throws IOException {
        // Reads exactly the rounded-up byte count; an IOException from the reader passes to the
        // caller.
        byte[] bytes = new byte[(Math.max(0, length) + 7) / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) reader.readByte();
        }
        return fromBytes(bytes, length);
    }

    /**
     * Text form "length:hex bytes", e.g. "12:3412"; parse reads it back.
     */
    public String encode() {
        StringBuilder sb = new StringBuilder().append(length).append(':');
        for (byte b : toBytes()) {
            // & 0xff stops sign extension, so a byte such as 0x9a prints as "9a", not as a long
            // negative form.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reads the encode form; plain hex without a length gives 8 bits per byte. Null, empty or
     * malformed text gives null.
     */
    public static ControlGroup parse(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            int colon = s.indexOf(':');
            // Without a colon the whole text is hex and the length is taken from it below.
            String hex = colon >= 0 ? s.substring(colon + 1) : s;
            // An odd hex digit count drops the last digit; "12:" gives a 12-bit state of zeros.
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            // "ff00" without a length gives a 16-bit state.
            int length = colon >= 0 ? Integer.parseInt(s.substring(0, colon)) : bytes.length * 8;
            return fromBytes(bytes, length);
        } catch (NumberFormatException e) {
            // A non-hex digit or a non-numeric length ends in null rather than an exception.
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ControlGroup)) {
            return false;
        }
        ControlGroup other = (ControlGroup) obj;
        // Whole words can be compared because bits above length are kept zero, and equal lengths
        // always give equal word counts.
        return length == other.length && Arrays.equals(words, other.words);
    }

    @Override
    public int hashCode() {
        // Built from the same length and words that equals compares, so equal states hash alike.
        return 31 * length + Arrays.hashCode(words);
    }

    @Override
    public String toString() {
        return encode();
    }
}
