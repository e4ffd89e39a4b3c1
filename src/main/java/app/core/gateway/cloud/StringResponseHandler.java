/*
 * A result callback that passes the result code on unchanged but keeps the data only when it is a
 * String.
 */
package app.core.gateway.cloud;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

/**
 * Hands the server's text answer (the restore key) to the restore callback.
 */
public final class StringResponseHandler implements ResultCallback {
    public final ResultCallback callback;

    public StringResponseHandler(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        // Any other data, such as a byte array or null, reaches the callback as null.
        callback.onResult(result, data instanceof String ? data : null);
    }
}
