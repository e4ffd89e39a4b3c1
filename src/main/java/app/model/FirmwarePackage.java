/*
 * Parses a firmware image held in memory into header fields, a list of byte blocks and, for one
 * format, a trailing signature. The constructor reads the format and the stored CRC, checks the
 * CRC against the rest of the data and reads five header shorts. Only when the check passes does
 * it split the body by one of two known format values, and an unknown format clears passed. Read
 * failures are logged rather than thrown, so a package may be only partly filled, and describe
 * turns the flag bits into a label.
 */
package app.model;

import app.util.BinaryReader;
import app.util.ByteWriter;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class FirmwarePackage {
    public int format;
    public short version;
    public short device;
    public short board;
    public short flags;
    public short blockCount;
    public boolean passed;
    public ArrayList<byte[]> blocks;
    public byte[] signature;

    public FirmwarePackage(byte[] fileData) {
        System.currentTimeMillis();
        BinaryReader reader = new BinaryReader(fileData);
        try {
            format = reader.readInt();
            int crc32 = reader.readInt();
            // CRC over everything that follows the two header ints
            int crc32_2 = UiUtils.crc32(0, reader.buffer(), reader.position(), reader.available());
            // Each field is read unsigned but stored in a short, so values from 0x8000 up become
            // negative in Java.
            version = (short) reader.readUnsignedShort();
            device = (short) reader.readUnsignedShort();
            board = (short) reader.readUnsignedShort();
            flags = (short) reader.readUnsignedShort();
            blockCount = (short) reader.readUnsignedShort();
            blocks = new ArrayList<>();
            // The blocks list is created before this check, so it is empty rather than null when
            // the CRC fails.
            passed = crc32 == crc32_2;
            if (passed){
                if (format == -900071423) {
                    int blockNumber = 0;
                    // Legacy bodies carry no block count. Blocks are read while more than the
                    // 8-byte address and length pair remains, and they are numbered from 0.
                    while (reader.available() > 8) {
                        byte[] block = FirmwarePackage.readLegacyBlock(reader, blockNumber++);
                        blocks.add(block);
                    }
                } else if (format == -900071422) {
                    for (int idx = 0; idx < blockCount; ++idx){
                        ByteWriter result = new ByteWriter(256);
                        try {
                            // Each block is a 16-byte header whose byte 14, read unsigned, gives
                            // the payload length (0 to 255), followed by that payload. A read
                            // error is logged, and the partly filled block is still added.
                            reader.readInto(result, 16);
                            byte[] resultData = result.buffer();
                            int length = resultData[14] & 255;
                            reader.readInto(result, length);
                        } catch (Exception exception) {
                            Log2.error("consumeBlockFrom " + exception, exception);
                        }
                        blocks.add(result.toByteArray());
                    }
                    try {
                        // An unsigned short between the blocks and the 64-byte signature is read
                        // and discarded.
                        reader.readUnsignedShort();
                        signature = reader.readBytes(64);
                    } catch (IOException exception) {
                        Log2.error(this + " readAddonVersion failed " + exception, exception);
                    }
                } else {
                    passed = false;
                }
            }
            Log2.info(String.format(Locale.US, "Firmware: format=%08x length=%d, version=%x, flags=%x, device=%x, board=%x, blockCount=%d, passed=%b, crc1=%x, crc2=%x, signature=%s",
                    format, fileData.length, (int) version, (int) flags, (int) device, (int) board, (int) blockCount, passed, crc32, crc32_2, UiUtils.toHex(signature)));
        } catch (IOException exception) {
            // Fields read before the failure keep their values, and blocks stays null if the
            // header itself could not be read.
            Log2.error("FirmwarePackage failed " + exception, exception);
        }
    }

    /**
     * Rebuilds a legacy block as a 16-byte header of four ints (CRC, block number, address and
     * length) followed by the payload, the same header size the newer format reads.
     */
    public static byte[] readLegacyBlock(BinaryReader stream, int blockNumber) {
        ByteWriter output = new ByteWriter(256);
        try {
            int address = stream.readInt();
            int length = stream.readInt();
            output.reset();
            output.writeInt(0); // placeholder, replaced by the CRC below
            output.writeInt(blockNumber);
            output.writeInt(address);
            output.writeInt(length);
            stream.readInto(output, length);
        } catch (IOException exception) {
            Log2.error("consumeLegacyBlockFrom " + exception, exception);
        }
        // The CRC covers everything after the first four bytes and is stored low byte first, so a
        // CRC of 0x12345678 becomes 78 56 34 12 in bytes 0 to 3.
        int crc32 = UiUtils.crc32(0, output.buffer(), 4, output.size() - 4);
        byte[] data = new byte[4];
        data[0] = (byte)(crc32 & 0xff);
        data[1] = (byte)((crc32 >> 8) & 0xff);
        data[2] = (byte)((crc32 >> 16) & 0xff);
        data[3] = (byte)((crc32 >> 24) & 0xff);
        byte[] array = output.buffer();
        if (array != null)
            System.arraycopy(data, 0, array, 0, 4);
        return output.toByteArray();
    }

    public String describe(Casa app) {
        // Bit 0x2 marks a profile, which is labelled with the device number in decimal. Otherwise
        // 0x10 selects addon and then 0x8 selects vendor; failing both, bit 0x4 shifted down to an
        // index of 0 or 1 chooses between the regular and extended texts. The formatted version
        // follows the chosen text.
        if ((flags & 2) != 0) {
            return UiUtils.getString(app, R.string.devices_firmwareProfile) + "/" + device;
        } else {
            int title = (flags & 0x10) != 0 ? R.string.devices_firmwareAddon : (flags & 8) != 0 ? R.string.devices_firmwareVendor : FirmwareGrade.fromIndex((flags & 4) >> 2) == FirmwareGrade.FirmwareGradeRegular ? R.string.devices_firmwareRegular : R.string.devices_firmwareExtended;
            String grade = UiUtils.getString(app, title);
            String version = UiUtils.formatVersion(this.version);
            return String.format(Locale.US, "%s/%s", grade, version);
        }
    }
}
