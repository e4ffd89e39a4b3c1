/*
 * Logs the end of a grade's firmware refresh: the new version at info level, or a warning when the
 * result is null. It changes no state.
 */
package app.model;

import app.util.Log2;

import veldenia.ambi.model.Domain;

/**
 * Ends the background refresh of a grade's firmware file (CloudInitCallback); only logs.
 */
public class FirmwareRefreshCallback implements FirmwareCallback {
    public final Domain domain;
    public final FirmwareGrade grade;

    public FirmwareRefreshCallback(Domain domain, FirmwareGrade grade) {
        this.domain = domain;
        this.grade = grade;
    }

    @Override
    public void onFirmwareLoaded(FirmwareInfo info) {
        if (info != null) {
            Log2.info("firmware " + grade + " refreshed, version " + info.version);
        } else {
            Log2.warn("firmware " + grade + " refresh failed");
        }
    }
}
