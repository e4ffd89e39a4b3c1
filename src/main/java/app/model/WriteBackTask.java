/*
 * A Runnable that writes a unit's details JSON to the file that UnitDetails.fileFor returns.
 */
package app.model;

import app.util.UiUtils;

/**
 * The delayed write-back of a unit's details to its file (UnitDetails.scheduleWriteBack).
 */
public class WriteBackTask implements Runnable {
    public final UnitDetails details;

    public WriteBackTask(UnitDetails details) {
        this.details = details;
    }

    @Override
    public void run() {
        // The scheduled flag is cleared before writing; when no file is found, nothing is written.
        details.writeBackScheduled = false;
        java.io.File file = UnitDetails.fileFor(details.unitId, details.casa);
        if (file != null) {
            UiUtils.writeJson(file, details.getJson());
        }
    }
}
