/*
 * Turns the cloud's answer to a firmware download into the next update step. A successful result
 * that carries a byte array is wrapped as a FirmwarePackage and handed to
 * process.onFirmwareLoaded; an error code, null or any other data type fails the process's pending
 * operation.
 */
package app.bluetooth.device;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.FirmwarePackage;

/**
 * The firmware image the cloud sent for one update; anything but image bytes fails the update.
 */
public final class FirmwareDownloadCallback implements ResultCallback {
    public final FirmwareUpdateProcess process;

    public FirmwareDownloadCallback(FirmwareUpdateProcess process) {
        this.process = process;
    }

    @Override
    public void onResult(ResultCode resultCode, Object data) {
        if (resultCode == ResultCode.ResultOk && data instanceof byte[]) {
            process.onFirmwareLoaded(new FirmwarePackage((byte[]) data));
        } else {
            process.failOperation(process.pendingOperation);
        }
    }
}
