/*
 * Steps a FirmwareUpdateProcess reports. Because the pages use the ordinal, new steps must be
 * appended, not inserted.
 */
package app.bluetooth.device;

/**
 * Steps of a firmware update. The pages switch on the ordinal.
 */
public enum UpdateState {
    UpdateDownloading,
    UpdateConnecting,
    UpdateStarting,
    UpdateUploading,
    UpdateUploadingVendor,
    UpdateWaitForBoot,
    UpdateFailed,
    UpdateComplete
}
