/*
 * A timer tick that posts the firmware upgrade page, a Runnable, to the UI thread, so the page's
 * periodic work never runs on the timer thread.
 */
package app.ui.pages;

import java.util.TimerTask;

import veldenia.ambi.ui.Casa;

/**
 * The firmware upgrade page's one-second tick, run on the UI thread.
 */
public final class RefreshTimerTask extends TimerTask {
    public final FirmwareUpgradePage page;

    public RefreshTimerTask(FirmwareUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        Casa.instance.runOnUiThread(page);
    }
}
