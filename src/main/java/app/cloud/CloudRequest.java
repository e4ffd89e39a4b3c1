/*
 * Waits on the network check. On failure the callback gets ResultNoConnection; otherwise the JSON
 * body goes to the connector's feedback path, and the same callback receives the outcome.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import org.json.JSONObject;

/**
 * Sends a feedback message (text, e-mail and diagnostics) once the internet is there: POST
 * feedback.
 */
public final class CloudRequest implements FeedbackCallback {
    public final CloudConnector cloud;
    public final JSONObject body;
    public final ResultCallback callback;

    public CloudRequest(CloudConnector cloud, JSONObject body, ResultCallback callback) {
        this.cloud = cloud;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        // A failed network check ends here, and the body is never sent.
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        cloud.sendRequest("feedback", "sendFeedback feedback: ", null, true, "POST", body, null, callback);
    }
}
