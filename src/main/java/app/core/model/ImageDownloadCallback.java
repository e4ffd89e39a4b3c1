/*
 * Continuation of Unit.downloadImages. Each finished fetch calls it again with the same owner and
 * listener, so images are fetched one after another.
 */
package app.core.model;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.gateway.cloud.ImageDownloadListener;

/**
 * One image of downloadImages has been fetched (or failed); the walk goes on with the next one.
 */
public final class ImageDownloadCallback implements ResultCallback {
    public final Unit network;
    public final Unit owner;
    public final ImageDownloadListener listener;

    public ImageDownloadCallback(Unit network, Unit owner, ImageDownloadListener listener) {
        this.network = network;
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        // The result is ignored, so a failed image does not stop the walk.
        network.downloadImages(owner, listener);
    }
}
