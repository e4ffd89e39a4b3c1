/*
 * A timer tick that posts the upgrade page, which is a Runnable, so each step of it runs on the UI
 * thread instead of the timer's thread.
 */
package app.ui.pages;

import java.util.TimerTask;

import veldenia.ambi.ui.Casa;

/**
 * Each tick advances the extended upgrade on the UI thread.
 */
public final class PollTimerTask extends TimerTask {
    public final ExtendedUpgradePage page;

    public PollTimerTask(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        Casa.instance.runOnUiThread(this.page);
    }
}
