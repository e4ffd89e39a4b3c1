/*
 * A dialog button listener that ends a waiting connection request with a negative answer.
 */
package app.core.gateway.cloud;

import android.content.DialogInterface;

import app.cloud.FeedbackCallback;

/**
 * "Cancel" in the no-internet dialog: the callback is told there is no connection.
 */
public final class DaliExecuteCallback implements DialogInterface.OnClickListener {
    public final FeedbackCallback callback;

    public DaliExecuteCallback(FeedbackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passing false makes feedback callbacks such as ResolveNetworkCallback report
        // ResultNoConnection.
        callback.onFeedback(false);
    }
}
