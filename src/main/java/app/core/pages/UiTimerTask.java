/*
 * Timer task that posts the UI itself as a Runnable to the activity's UI thread.
 */
package app.core.pages;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.TimerTask;

/**
 * The UI's one-second tick: runs the status poll (UI.run) on the UI thread, at most one at a time.
 */
public final class UiTimerTask extends TimerTask {
    public final UI ui;

    public UiTimerTask(UI ui) {
        this.ui = ui;
    }

    @Override
    public final void run() {
        Casa casa = ui.casa;
        // UI.run clears running when the poll is done.
        if (casa != null && !ui.running) {
            ui.running = true;
            casa.runOnUiThread(ui);
        }
    }
}
