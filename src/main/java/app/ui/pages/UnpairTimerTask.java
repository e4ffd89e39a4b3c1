package app.ui.pages;

import java.util.TimerTask;

import veldenia.ambi.ui.Casa;

/**
 * Tick of the unpair progress, run on the UI thread by the unpair page.
 */
public final class UnpairTimerTask extends TimerTask {
    public final UnpairFragment page;

    public UnpairTimerTask(UnpairFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        Casa.instance.runOnUiThread(page);
    }
}
