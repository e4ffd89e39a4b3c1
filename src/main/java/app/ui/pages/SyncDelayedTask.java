/*
 * Starts the export and cloud sync of the updater's host and routes the result, on the UI thread,
 * to a CloudUpdateCallback built for the same updater.
 */
package app.ui.pages;

import app.cloud.FeedbackCallback;

/**
 * Second step of a network update, shortly after the progress dialog is up: the network is saved
 * and synced with the cloud, and CloudUpdateCallback takes the answer.
 */
public final class SyncDelayedTask implements Runnable {
    public final NetworkUpdater updater;

    public SyncDelayedTask(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        // Built before the sync starts, so the one callback instance receives the result however
        // the feedback arrives.
        final CloudUpdateCallback callback = new CloudUpdateCallback(updater);
        updater.host.exportAndSynchronize(new FeedbackCallback() {
            @Override
            public void onFeedback(final boolean success) {
                // The feedback thread is not fixed here, so onUpdated is always run through
                // runOnUiThread.
                updater.getCasa().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUpdated(success);
                    }
                });
            }
        });
    }
}
