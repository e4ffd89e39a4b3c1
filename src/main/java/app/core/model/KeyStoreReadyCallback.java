package app.core.model;

import app.bluetooth.device.ResultCallback;

/**
 * Passes a successful key store update on as the network being ready.
 */
public final class KeyStoreReadyCallback implements ResultCallback {
    public final NetworkReadyCallback callback;
    public final Unit network;

    public KeyStoreReadyCallback(NetworkReadyCallback callback, Unit network) {
        this.callback = callback;
        this.network = network;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            callback.onReady(network);
        }
    }
}
