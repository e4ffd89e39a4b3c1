/*
 * Success half of the create-network call. It logs the response code and posts ResultOk with the
 * raw parsed answer to the Unit handler.
 */
package app.core.gateway.cloud;

import app.cloud.JsonCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.util.Log2;

/**
 * The cloud created the network: its answer (id, session) goes to the create callback, on the
 * network handler where the sync runs.
 */
public final class CreateNetworkSuccess implements JsonCallback {
    public final Unit network;
    public final ResultCallback callback;

    public CreateNetworkSuccess(Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onJson(int responseCode, Object data) {
        Log2.debug(network + " createNetwork: " + responseCode);
        // The answer is passed on unchecked; reading the id and session from it is left to the
        // callback.
        Unit.handler.post(() -> callback.onResult(ResultCode.ResultOk, data));
    }
}
