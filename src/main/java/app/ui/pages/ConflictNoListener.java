/*
 * Handles a dialog button press. It drops the checker's alert reference, stops the checker's
 * timers and only then passes false to the conflict handler that was saved beforehand.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;

/**
 * No in a configuration conflict alert: the conflict stays, the check stops and its handler hears
 * false.
 */
public final class ConflictNoListener implements DialogInterface.OnClickListener {
    public final ConflictChecker checker;

    public ConflictNoListener(ConflictChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ResultCallback handler = this.checker.conflictHandler;
        // cancelTimers clears the handler, so it is read first.
        this.checker.alertDialog = null;
        this.checker.cancelTimers();
        // With no handler waiting, the refusal is simply dropped.
        if (handler != null) {
            handler.onResult(false);
        }
    }
}
