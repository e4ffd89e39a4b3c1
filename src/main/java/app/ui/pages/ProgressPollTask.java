/*
 * A timer tick that posts the firmware update page, a Runnable, so its reachability check runs on
 * the UI thread rather than the timer's thread.
 */
package app.ui.pages;

import java.util.TimerTask;

import veldenia.ambi.ui.Casa;

/**
 * Each poll checks on the UI thread whether the device has become reachable for the update.
 */
public final class ProgressPollTask extends TimerTask {
    public final FirmwareUpdatePage page;

    public ProgressPollTask(FirmwareUpdatePage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        Casa.instance.runOnUiThread(this.page);
    }
}
