/*
 * Runs the beacon page's calibration step on the UI thread on each timer tick.
 */
package app.ui.pages;

import java.util.TimerTask;

import veldenia.ambi.ui.Casa;

/**
 * Each tick of the beacon calibration runs the page's step on the UI thread.
 */
public final class CalibrationTimerTask extends TimerTask {
    public final BeaconPage page;

    public CalibrationTimerTask(BeaconPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        // TimerTask runs on the timer's own thread, so the page, itself a Runnable, is moved to
        // the UI thread.
        Casa.instance.runOnUiThread(this.page);
    }
}
