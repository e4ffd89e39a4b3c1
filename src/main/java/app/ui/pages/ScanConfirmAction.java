/*
 * Dialog click handler that restarts a DALI device page's scan task on the unit's DALI bus.
 */
package app.ui.pages;

import android.content.DialogInterface;

import veldenia.bus.DaliBus;

/**
 * OK of the DALI scan dialog: the scan starts again from the first address on a connected bus,
 * with one follow-up pass as in the first scan.
 */
public final class ScanConfirmAction implements DialogInterface.OnClickListener {
    public final DaliDevicePage page;

    public ScanConfirmAction(DaliDevicePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DaliDevicePage page = this.page;
        DaliBus bus = page.unit != null ? page.unit.getDaliLink() : null;
        // Without a unit, a connected bus or a scan task, the click does nothing.
        if (bus == null || !bus.isConnected() || page.scanTask == null) {
            return;
        }
        // The running pass is cancelled before its resume point is reset to 0, so the new scan
        // starts at the first address.
        page.scanTask.cancel();
        page.scanTask.resumeAddress = 0;
        page.scanTask.active = true;
        // The page shows syncing before the task starts.
        page.setSyncing(true);
        page.scanTask.start(bus);
    }
}
