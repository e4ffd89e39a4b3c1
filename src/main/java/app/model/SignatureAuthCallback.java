/*
 * Handles the result of signature authentication during a network restore. On success it bumps the
 * key store revision, notifies listeners and completes the restore. On failure it shows a dialog
 * whose retry and cancel listeners receive the same network and callback.
 */
package app.model;

import veldenia.ambi.R;

import java.util.Objects;

import app.bluetooth.device.ResultCallback;
import app.util.Log2;
import app.util.UiUtils;

public final class SignatureAuthCallback implements ResultCallback {

    public final app.core.model.Unit network;
    public final ResultCallback callback;

    public SignatureAuthCallback(app.core.model.Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

	@Override
	public final void onResult(boolean authenticated) {
        app.core.model.Unit network = this.network;
        ResultCallback callback = this.callback;
        Objects.requireNonNull(network);
        Log2.debug("authenticateWithSignature: " + authenticated);
        if (authenticated) {
            KeyStore keyStore = network.getKeyStore();
            // Once the revision reaches 2000, each further success also bumps the network
            // generation.
            if (++keyStore.revision >= 2000) {
                keyStore.network.bumpGeneration();
            }
            keyStore.network.notifyChanged();
            network.completeRestore(callback, authenticated);
            return;
        }
        UiUtils.alertShowing = false;
        UiUtils.showDialog(network.domain.casa, "RestoreAccessFailed", R.string.network_restoreAccess_failed, R.string.btn_retry, new RestoreAccessRetryListener(network, callback), R.string.btn_cancel, new RestoreAccessCancelListener(network, callback, authenticated));
    }
}
