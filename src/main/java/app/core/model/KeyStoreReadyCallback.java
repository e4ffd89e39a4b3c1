/*
 * Adapts a key store update listener to NetworkReadyCallback for one network.
 */
package app.core.model;

import app.model.CloudUpdateListener;

/**
 * Passes a successful key store update on as the network being ready.
 */
public final class KeyStoreReadyCallback implements CloudUpdateListener {
    public final NetworkReadyCallback callback;
    public final Unit network;

    public KeyStoreReadyCallback(NetworkReadyCallback callback, Unit network) {
        this.callback = callback;
        this.network = network;
    }

    @Override
    public void onUpdated(boolean ok) {
        // A failed update calls nothing, so the ready callback never learns of it.
        if (ok) {
            callback.onReady(network);
        }
    }
}
