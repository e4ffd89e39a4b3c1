/*
 * A dialog button listener that runs the connection check again for the waiting feedback callback.
 */
package app.core.gateway.cloud;

import android.content.DialogInterface;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.FeedbackCallback;

/**
 * "Retry" in the no-internet dialog: the connection is checked again for the same callback.
 */
public final class RetryFeedback implements DialogInterface.OnClickListener {
    public final CloudConnector connector;
    public final FeedbackCallback callback;

    public RetryFeedback(CloudConnector connector, FeedbackCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The same callback is passed again, so the request that was waiting goes on if this check
        // succeeds.
        connector.requireNetwork(callback);
    }
}
