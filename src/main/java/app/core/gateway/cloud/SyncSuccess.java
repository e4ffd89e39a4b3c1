/*
 * Success half of the network upload. It posts ResultOk with the raw answer to the Unit handler.
 */
package app.core.gateway.cloud;

import app.cloud.JsonCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;

/**
 * The network was uploaded: the server's copy in the answer goes to the merge callback, on the
 * network handler where the sync runs.
 */
public final class SyncSuccess implements JsonCallback {
    public final ResultCallback callback;

    public SyncSuccess(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onJson(int responseCode, Object data) {
        // The response code is ignored and the data is not checked, so any answer that reaches
        // here counts as success.
        Unit.handler.post(() -> callback.onResult(ResultCode.ResultOk, data));
    }
}
