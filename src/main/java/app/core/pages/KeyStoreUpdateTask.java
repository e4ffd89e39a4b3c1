/*
 * Posted task that starts the updater and attaches a SyncResultListener to the completion that
 * start returns.
 */
package app.core.pages;

import app.ui.pages.NetworkUpdater;
import app.ui.pages.SyncResultListener;

/**
 * Starts a key store update on the network's thread; SyncResultListener carries it on.
 */
public final class KeyStoreUpdateTask implements Runnable {
    public final NetworkUpdater updater;

    public KeyStoreUpdateTask(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        updater.start().completion.addListener(new SyncResultListener(updater));
    }
}
