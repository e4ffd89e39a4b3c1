/*
 * Failure half of an image upload. It logs the image, HTTP code and error text, then posts the
 * mapped result with null data to the Unit handler.
 */
package app.core.gateway.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.ResultCallback;
import app.cloud.StringCallback;
import app.core.model.Unit;
import app.model.PhotoImage;
import app.util.Log2;

/**
 * An image upload failed: the sync callback gets the mapped status, on the network handler.
 */
public final class ImageUploadFailure implements StringCallback {
    public final PhotoImage image;
    public final ResultCallback callback;

    public ImageUploadFailure(PhotoImage image, ResultCallback callback) {
        this.image = image;
        this.callback = callback;
    }

    @Override
    public void onFailure(int responseCode, String errorText) {
        Log2.debug("uploadImage " + image + " failed: " + responseCode + " " + errorText);
        // Unlike the success path, this path leaves the image's key untouched.
        Unit.handler.post(() -> callback.onResult(CloudConnector.toResult(responseCode), null));
    }
}
