/*
 * Result callback that ignores every outcome and all data.
 */
package app.ui.model;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

/**
 * A result callback for requests whose outcome nobody waits for.
 */
public final class EmptyCallback implements ResultCallback {
    /**
     * It keeps no state, so one shared instance serves every caller.
     */
    public static final EmptyCallback INSTANCE = new EmptyCallback();

    @Override
    public void onResult(ResultCode result, Object data) {
    }
}
