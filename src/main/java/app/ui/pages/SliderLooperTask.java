/*
 * Gives the dimmer a Handler bound to the looper of whichever thread runs this task, so messages
 * posted to that handler run on this thread and not the UI thread.
 */
package app.ui.pages;

import android.os.Handler;
import android.os.Looper;

import veldenia.ambi.pages.DimmerView;

/**
 * The dimmer's worker thread: it gives the dimmer a handler on its own looper, where the level is
 * pushed to the selection, and runs until onDetach quits the looper.
 */
public final class SliderLooperTask implements Runnable {
    public final DimmerView dimmer;

    public SliderLooperTask(DimmerView dimmer) {
        this.dimmer = dimmer;
    }

    @Override
    public final void run() {
        // prepare must come before myLooper, which returns null until then; loop then blocks this
        // thread until the looper quits.
        Looper.prepare();
        this.dimmer.handler = new Handler(Looper.myLooper());
        Looper.loop();
    }
}
