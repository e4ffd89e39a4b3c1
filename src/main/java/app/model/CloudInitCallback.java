/*
 * Handles the cloud's init reply for a Domain. On an OK reply with a JSON object, it stores that
 * object as the domain's init data, registers the announced public keys and checks each firmware
 * grade against the announced version. It then saves, clears the crash directory, and reports
 * success to the callback before notifying domain listeners. Any other reply only reports failure.
 */
package app.model;

import app.bluetooth.device.CompletionCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.util.Log2;
import app.util.UiUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudInitCallback implements ResultCallback {

    public final Domain domain;

    public final CompletionCallback callback;

    public CloudInitCallback(Domain domain, CompletionCallback callback) {
        this.domain = domain;
        this.callback = callback;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object data) {
        Domain domain = this.domain;
        CompletionCallback callback = this.callback;
        Log2.debug("CloudConnector.init " + resultCode + " data=" + data);
        if (resultCode == ResultCode.ResultOk && data instanceof JSONObject) {
            long currentTimeMillis = System.currentTimeMillis();
            // Saves only when the time actually changed; the domain is saved again after the
            // firmware check.
            if (currentTimeMillis != domain.lastInitTime) {
                domain.lastInitTime = currentTimeMillis;
                domain.save();
            }
            // The reply is kept as initData before its keys are read, so the firmware loop below
            // reads its versions from it.
            JSONArray publicKeys = (domain.initData = (JSONObject) data).optJSONArray("publicKeys");
            if (publicKeys != null) {
                int length = publicKeys.length();
                for (int i = 0; i < length; i++) {
                    domain.addPublicKey(NetworkKey.fromJson(publicKeys.optJSONObject(i)), true);
                }
            }
            // Firmware whose stored version differs from the announced one is deleted and fetched again.
            FirmwareGrade[] grades = FirmwareGrade.values();
            // Covers the first three FirmwareGrade values.
            for (int i = 0; i < 3; i++) {
                FirmwareGrade grade = grades[i];
                // The regular grade reads "firmware" and the others read "extendedFirmware"; a
                // missing key gives 0.
                int version = domain.initData.optInt(grade == FirmwareGrade.FirmwareGradeRegular ? "firmware" : "extendedFirmware", 0);
                FirmwareInfo info = domain.getFirmwareInfo(grade);
                // With no stored info or a differing version, the old file is removed and a fresh
                // download starts.
                if (info == null || info.version != version) {
                    UiUtils.deleteRecursively(domain.getFirmwareFile(grade));
                    domain.downloadFirmware(grade, new FirmwareRefreshCallback(domain, grade));
                }
            }
            domain.save();
            Casa casa = domain.casa;
            UiUtils.deleteRecursively(new File(casa.domain.getDataDir(), "crash"));
            if (callback != null) {
                callback.onComplete(true);
            }
            domain.notifyListeners(DomainEvent.initWasRefreshed, domain);
        } else if (callback != null) {
            callback.onComplete(false);
        }
    }
}
