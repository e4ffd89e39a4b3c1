/*
 * Receives a firmware download for one grade, parses it as FirmwareInfo, and writes the bytes to
 * that grade's firmware file when the parsed data is valid.
 */
package app.model;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

import veldenia.ambi.model.Domain;

public final class FirmwareDownloadCallback implements ResultCallback {

    public final Domain domain;

    public final FirmwareGrade firmwareGrade;

    public final FirmwareCallback callback;

    public FirmwareDownloadCallback(Domain domain, FirmwareGrade firmwareGrade, FirmwareCallback callback) {
        this.domain = domain;
        this.firmwareGrade = firmwareGrade;
        this.callback = callback;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object data) {
        Domain domain = this.domain;
        FirmwareGrade firmwareGrade = this.firmwareGrade;
        FirmwareCallback callback = this.callback;
        // A non-OK result, or data that is not a byte array, ends here without calling the
        // callback.
        if (resultCode == ResultCode.ResultOk && data instanceof byte[]) {
            byte[] bytes = (byte[]) data;
            FirmwareInfo info = new FirmwareInfo(bytes);
            boolean stored = false;
            if (info.isValid && domain.writeFile(bytes, domain.getFirmwareFile(firmwareGrade))) {
                stored = true;
            }
            if (callback != null) {
                // null tells the callback that the image was invalid or could not be written.
                callback.onFirmwareLoaded(stored ? info : null);
            }
        }
    }
}
