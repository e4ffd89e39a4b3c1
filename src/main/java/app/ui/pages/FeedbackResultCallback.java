/*
 * Passes the cloud's result code to FeedbackSendRunnable on the UI thread.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import veldenia.ambi.ui.Casa;

/**
 * The cloud's answer to the feedback request, handled on the UI thread.
 */
public final class FeedbackResultCallback implements ResultCallback {
    public final FeedbackFragment page;

    public FeedbackResultCallback(FeedbackFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode result, Object data) {
        // The data object is dropped, and only the result code reaches the runnable.
        Casa.instance.runOnUiThread(new FeedbackSendRunnable(this.page, result));
    }
}
