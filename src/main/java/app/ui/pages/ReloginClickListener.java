/*
 * Handles the result of logging in again to a network whose login had failed. On the UI thread,
 * success selects the network's row and failure schedules a list refresh so the row shows its
 * state.
 */
package app.ui.pages;

import android.view.View;

import app.bluetooth.device.ResultCallback;
import veldenia.ambi.ui.Casa;

/**
 * Answer to the new login of a network whose login had failed: a successful login selects it,
 * otherwise the list shows its state again.
 */
public final class ReloginClickListener implements ResultCallback {
    public final NetworkListPage page;
    public final View view;

    public ReloginClickListener(NetworkListPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onResult(final boolean success) {
        // The result can arrive off the UI thread, so both branches are posted with runOnUiThread;
        // success is final so the Runnable can read it.
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    page.selectNetwork(view);
                } else {
                    page.scheduleRefresh();
                }
            }
        });
    }
}
