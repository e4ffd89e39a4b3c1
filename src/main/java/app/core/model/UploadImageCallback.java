/*
 * Continuation of the upload stage. Unlike the download stage, a failed upload is reported through
 * onSyncResult and stops the walk.
 */
package app.core.model;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

/**
 * An image of the sync's upload stage has been sent: the sync goes on with the next image, and a
 * failure ends it.
 */
public final class UploadImageCallback implements ResultCallback {
    public final Unit network;

    public UploadImageCallback(Unit network) {
        this.network = network;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        if (result == ResultCode.ResultOk) {
            network.continueSynchronize();
        } else {
            network.onSyncResult(result);
        }
    }
}
