/*
 * Reads the key store from the updater when the result arrives, and logs each result with the
 * updater's string form. On success attach is called. On failure the store is rolled back before
 * the updater's onFailure runs, so the failure handling sees the restored keys.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.model.KeyStore;
import app.util.Log2;

/**
 * End of a key store commit to the devices: committed keys become the network's keys, a failed
 * commit rolls the edits back.
 */
public final class KeyStoreCommitCallback implements ResultCallback {
    public final NetworkUpdater updater;

    public KeyStoreCommitCallback(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onResult(boolean success) {
        KeyStore keyStore = updater.keyStore;
        Log2.debug(updater + " key store committed " + success);
        if (success) {
            keyStore.attach();
        } else {
            keyStore.rollback();
            updater.onFailure();
        }
    }
}
