/*
 * Builds its own CloudRequest, as login does: the user's base JSON plus the device token is
 * posted. A UserSessionCallback gets the success along with the user and the caller's callback,
 * while failures come back to onFailure.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.core.gateway.cloud.CloudRequest;
import app.model.User;
import app.util.Log2;

import java.net.URL;

import org.json.JSONObject;

/**
 * Account creation once the internet is there: POST user with the user's fields and the device
 * token. The answer ("user": uuid, "session") completes the user, which becomes the domain's user.
 */
public final class UserCreateRequest implements FeedbackCallback, StringCallback {
    public final CloudConnector cloud;
    public final User user;
    public final ResultCallback callback;

    public UserCreateRequest(CloudConnector cloud, User user, ResultCallback callback) {
        this.cloud = cloud;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        // A failure to build the JSON or the URL is logged and reported as ResultFailed, so the
        // caller still gets an answer.
        try {
            JSONObject body = user.toBaseJson();
            body.put("token", cloud.domain.token);
            CloudRequest request = new CloudRequest(new URL(cloud.baseUrl, "user"), cloud);
            request.method = "POST";
            request.setBody(body);
            request.jsonCallback = new UserSessionCallback(cloud, user, callback);
            request.stringCallback = this;
            request.start();
        } catch (Exception e) {
            Log2.error("createUser " + user + ": " + e, e);
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }

    @Override
    public void onFailure(int responseCode, String errorText) {
        Log2.debug("createUser failed: " + responseCode + " " + errorText);
        // Status 0 (no answer) and HTTP errors alike go through toResult.
        callback.onResult(CloudConnector.toResult(responseCode), null);
    }
}
