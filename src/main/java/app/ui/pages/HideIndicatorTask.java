/*
 * Reads the indicator and the slot index from the updater that scheduled it. The pending flag is
 * checked and cleared where the task runs, while the fade is posted to the activity's UI thread,
 * because fade attaches and changes views.
 */
package app.ui.pages;

/**
 * The delayed hide of an indicator. It is dropped when a show came in between and cleared the
 * pending hide.
 */
public final class HideIndicatorTask implements Runnable {
    public final IndicatorUpdater updater;

    public HideIndicatorTask(IndicatorUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        final BluetoothCloudIndicator indicator = this.updater.indicator;
        final int index = this.updater.index;
        if (!indicator.pendingHide[index]) {
            return;
        }
        // Clearing the flag first makes a second run of this task for the same slot do nothing.
        indicator.pendingHide[index] = false;
        indicator.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding cancels the view's animator and sets its alpha to 0.
                indicator.fade(indicator.getIndicator(index), false, false);
            }
        });
    }
}
