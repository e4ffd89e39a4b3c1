/*
 * Reads a firmware image once in the constructor and keeps only its version and the result of its
 * validity check.
 */
package app.model;

/**
 * What the app needs to know of a firmware file: its version and whether it is a valid image
 * (FirmwarePackage: known format, matching CRC).
 */
public class FirmwareInfo {
    public final int version;
    public final boolean isValid;

    public FirmwareInfo(byte[] data) {
        FirmwarePackage p = new FirmwarePackage(data);
        // Masked to 16 bits, so the version is always 0 to 65535.
        version = p.version & 0xffff;
        isValid = p.passed;
    }
}
