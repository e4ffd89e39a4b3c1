/*
 * Dialog click handler that only dismisses the history page's progress indicator; no restore
 * request is sent.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * Restore cancelled at the mismatch warning: the page takes input again.
 */
public final class RestoreCancelListener implements DialogInterface.OnClickListener {
    public final NetworkHistoryPage page;

    public RestoreCancelListener(NetworkHistoryPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // This is the only effect of cancelling, so nothing is restored.
        this.page.dismissProgress();
    }
}
