/*
 * A result callback that forwards the result and data unchanged to the resolve callback, so that
 * the callback always runs on the Unit handler's looper thread.
 */
package app.core.gateway.cloud;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;

/**
 * Hands the answer of the UUID lookup to the resolve callback on the network handler's thread,
 * where the sync runs.
 */
public final class ResolveUuidHandler implements ResultCallback {
    public final Unit network;
    public final ResultCallback callback;

    public ResolveUuidHandler(Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        // On that thread the call happens at once, keeping the order of steps; from any other
        // thread it is posted and runs later.
        if (Thread.currentThread() == Unit.handler.getLooper().getThread()) {
            callback.onResult(result, data);
        } else {
            Unit.handler.post(() -> callback.onResult(result, data));
        }
    }
}
