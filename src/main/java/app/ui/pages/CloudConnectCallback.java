/*
 * Ends a network update as done or failed depending on whether the cloud could be reached.
 */
package app.ui.pages;

import app.cloud.FeedbackCallback;

/**
 * Whether the cloud can be reached for the update: with a connection the update ends as done,
 * without one as failed.
 */
public final class CloudConnectCallback implements FeedbackCallback {
    public final NetworkUpdater updater;

    public CloudConnectCallback(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onFeedback(boolean connected) {
        // Exactly one of success or failure is reported for each answer.
        if (connected) {
            this.updater.onSuccess();
        } else {
            this.updater.onFailure();
        }
    }
}
