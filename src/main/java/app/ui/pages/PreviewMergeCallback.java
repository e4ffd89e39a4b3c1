/*
 * Handles the answer to applying a history preview. Success closes the history page; failure shows
 * a short toast.
 */
package app.ui.pages;

import android.widget.Toast;

import app.bluetooth.device.ResultCallback;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * Answer once a history preview has been applied: the history page closes so the preview shows,
 * or a failure is reported.
 */
public final class PreviewMergeCallback implements ResultCallback {
    public final NetworkHistoryPage page;

    public PreviewMergeCallback(NetworkHistoryPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(final boolean success) {
        // Both outcomes touch the UI, so the work is posted with runOnUiThread. The success flag
        // is final so the inner Runnable can read it.
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    UiUtils.closePage(Casa.instance, page.parentPage, page);
                } else {
                    Toast.makeText(Casa.instance, R.string.networkHistory_restoreFailed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
