/*
 * Posted instead of a sync so the listener still gets an answer; it always reports true.
 */
package app.core.model;

import app.cloud.FeedbackCallback;

/**
 * Answers a sync request of a network that is not synced with the cloud: nothing is left to sync.
 */
public final class SyncSkippedTask implements Runnable {
    public final FeedbackCallback listener;

    public SyncSkippedTask(FeedbackCallback listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onFeedback(true);
    }
}
