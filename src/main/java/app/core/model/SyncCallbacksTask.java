/*
 * Posted at the end of a sync with the collected listeners. Each listener hears the same success
 * flag, in list order.
 */
package app.core.model;

import app.cloud.FeedbackCallback;

import java.util.List;

/**
 * Tells the listeners queued during a sync how it ended.
 */
public final class SyncCallbacksTask implements Runnable {
    public final List<FeedbackCallback> callbacks;
    public final boolean success;

    public SyncCallbacksTask(List<FeedbackCallback> callbacks, boolean success) {
        this.callbacks = callbacks;
        this.success = success;
    }

    @Override
    public void run() {
        // The list is used as given, not copied, so it must not change while this loop runs.
        for (FeedbackCallback callback : callbacks) {
            callback.onFeedback(success);
        }
    }
}
