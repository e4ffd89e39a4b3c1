/*
 * Receives the cloud's answer to the latest-version request and passes it, with the progress bar
 * and text views to fill, to VersionCheckRunnable on the UI thread.
 */
package app.ui.pages;

import android.widget.ProgressBar;
import android.widget.TextView;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import veldenia.ambi.ui.Casa;

/**
 * Answer to the settings page's latest-version request; VersionCheckRunnable shows it.
 */
public final class VersionCheckCallback implements ResultCallback {
    public final SettingsPage page;
    public final ProgressBar bar;
    public final TextView latestValue;
    public final TextView footer;

    public VersionCheckCallback(SettingsPage page, ProgressBar bar, TextView latestValue, TextView footer) {
        this.page = page;
        this.bar = bar;
        this.latestValue = latestValue;
        this.footer = footer;
    }

    @Override
    public final void onResult(ResultCode result, Object data) {
        // Cleared on the calling thread for every result code, before the UI work is queued.
        Casa.instance.cloudConnector.pendingRequest = false;
        Casa.instance.runOnUiThread(new VersionCheckRunnable(this, result, data));
    }
}
