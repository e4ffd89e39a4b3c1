/*
 * Success half of an image upload. It copies the server's key into the image, then posts ResultOk
 * with the raw answer to the Unit handler.
 */
package app.core.gateway.cloud;

import app.cloud.JsonCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.PhotoImage;

import org.json.JSONObject;

/**
 * An image was uploaded: it takes the server's key ("key" in the answer), which marks it as stored
 * in the cloud, and the sync goes on (on the network handler).
 */
public final class ImageUploadSuccess implements JsonCallback {
    public final PhotoImage image;
    public final ResultCallback callback;

    public ImageUploadSuccess(PhotoImage image, ResultCallback callback) {
        this.image = image;
        this.callback = callback;
    }

    @Override
    public void onJson(int responseCode, Object data) {
        if (data instanceof JSONObject) {
            // The key is set before the post, so the callback already sees it. Without a "key"
            // field the current demoKey is set again, and an answer that is not a JSON object
            // leaves the image unchanged.
            image.setDemoKey(((JSONObject) data).optString("key", image.demoKey));
        }
        Unit.handler.post(() -> callback.onResult(ResultCode.ResultOk, data));
    }
}
