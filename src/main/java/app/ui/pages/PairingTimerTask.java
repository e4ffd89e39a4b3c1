/*
 * A timer tick that posts the pairing page, which is itself a Runnable, so the page's run executes
 * on the UI thread rather than on the timer's thread.
 */
package app.ui.pages;

import java.util.TimerTask;

import veldenia.ambi.ui.Casa;

/**
 * Each tick makes one pairing attempt with the Hue bridge on the UI thread.
 */
public final class PairingTimerTask extends TimerTask {
    public final HuePairingPage page;

    public PairingTimerTask(HuePairingPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        Casa.instance.runOnUiThread(this.page);
    }
}
