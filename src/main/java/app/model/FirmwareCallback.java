/*
 * Receives the result of a firmware download, where a null argument means failure.
 */
package app.model;

/**
 * Told when a firmware download ends: the stored firmware, or null when the data was invalid or
 * could not be stored.
 */
public interface FirmwareCallback {
    void onFirmwareLoaded(FirmwareInfo info);
}
