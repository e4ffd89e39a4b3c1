/*
 * Continuation used by the sync's image download stage. Whatever the result, it logs any failure
 * and calls continueSynchronize to fetch the next image.
 */
package app.core.model;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.PhotoImage;
import app.util.Log2;

/**
 * One image of the sync's download stage has been fetched; the sync goes on with the next one.
 * A failed image is left without data and does not stop the sync.
 */
public final class SyncImageDownloadCallback implements ResultCallback {
    public final Unit network;
    public final PhotoImage image;

    public SyncImageDownloadCallback(Unit network, PhotoImage image) {
        this.network = network;
        this.image = image;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        // Only the outcome is logged; the image object itself is not touched here.
        if (result != ResultCode.ResultOk) {
            Log2.debug(network + " image download failed " + image + ": " + result);
        }
        network.continueSynchronize();
    }
}
