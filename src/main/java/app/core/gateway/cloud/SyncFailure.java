/*
 * Failure half of the network upload. It logs the HTTP code and error text, then posts the mapped
 * result with null data to the Unit handler.
 */
package app.core.gateway.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.ResultCallback;
import app.cloud.StringCallback;
import app.core.model.Unit;
import app.util.Log2;

/**
 * Uploading the network failed: the merge callback gets the mapped status, on the network handler
 * where the sync runs.
 */
public final class SyncFailure implements StringCallback {
    public final Unit network;
    public final ResultCallback callback;

    public SyncFailure(Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onFailure(int responseCode, String errorText) {
        Log2.debug(network + " syncNetwork failed: " + responseCode + " " + errorText);
        // Posting makes the callback run later on the Unit handler's thread instead of inside
        // onFailure.
        Unit.handler.post(() -> callback.onResult(CloudConnector.toResult(responseCode), null));
    }
}
