/*
 * Handles a dialog button press. It forgets the open alert, then refreshes the checker's conflict
 * monitor while holding that monitor's lock, and only when the monitor exists and reports it can
 * resolve.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.bluetooth.device.ConflictMonitor;

/**
 * Yes in a configuration conflict alert: the app's configuration is pushed to the lamps again.
 * The checker's timer then reports once the network has no conflict.
 */
public final class ConflictYesListener implements DialogInterface.OnClickListener {
    public final ConflictChecker checker;

    public ConflictYesListener(ConflictChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.checker.alertDialog = null;
        ConflictMonitor monitor = this.checker.getConflictState();
        // A missing monitor, or one that can not resolve, leaves the button with no effect beyond
        // closing the alert.
        if (monitor != null && monitor.canResolve()) {
            synchronized (monitor.lock) {
                monitor.refresh();
            }
        }
    }
}
