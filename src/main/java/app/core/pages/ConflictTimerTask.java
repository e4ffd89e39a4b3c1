/*
 * Timer tick that hands the conflict checker to the UI thread.
 */
package app.core.pages;

import app.ui.pages.ConflictChecker;

import java.util.TimerTask;

/**
 * Timer tick of the conflict check: runs the checker on the UI thread, at most one run at a time.
 */
public final class ConflictTimerTask extends TimerTask {
    public final ConflictChecker checker;

    public ConflictTimerTask(ConflictChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void run() {
        // active is set here on the timer thread. While it stays true, further ticks post nothing.
        if (!checker.active) {
            checker.active = true;
            checker.getCasa().runOnUiThread(checker);
        }
    }
}
