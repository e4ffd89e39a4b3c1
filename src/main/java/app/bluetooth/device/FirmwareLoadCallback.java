/*
 * Continues an update once the domain reports a stored firmware file. The FirmwareInfo is only
 * checked for null; the image itself is read back from the domain using the process's
 * firmwareGrade.
 */
package app.bluetooth.device;

import app.model.FirmwareCallback;
import app.model.FirmwareInfo;
import app.model.FirmwarePackage;

/**
 * The domain stored a fresh firmware file for the process's grade; it is loaded and sent.
 */
public final class FirmwareLoadCallback implements FirmwareCallback {
    public final FirmwareUpdateProcess process;

    public FirmwareLoadCallback(FirmwareUpdateProcess process) {
        this.process = process;
    }

    @Override
    public void onFirmwareLoaded(FirmwareInfo info) {
        // A null info, or a grade for which loadFirmware returns null, both end in failOperation
        // on the pending operation.
        FirmwarePackage image = info != null ? process.device.connector.domain.loadFirmware(process.firmwareGrade) : null;
        if (image != null) {
            process.onFirmwareLoaded(image);
        } else {
            process.failOperation(process.pendingOperation);
        }
    }
}
