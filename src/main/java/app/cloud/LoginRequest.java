/*
 * Builds the login request itself instead of going through sendRequest: a CloudRequest on the
 * connector's base URL with a JSON body. On success the answer goes to a UserUpdateCallback, which
 * holds the password and the caller's callback. Failures come back to this object's onFailure.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.core.gateway.cloud.CloudRequest;
import app.util.Log2;

import java.net.URL;

import org.json.JSONObject;

/**
 * Account login once the internet is there: POST user/session with e-mail, password and the
 * device token. The answer is the user (with its session), which becomes the domain's user.
 */
public final class LoginRequest implements FeedbackCallback, StringCallback {
    public final CloudConnector cloud;
    public final String password;
    public final String email;
    public final ResultCallback callback;

    public LoginRequest(CloudConnector cloud, String password, String email, ResultCallback callback) {
        this.cloud = cloud;
        this.password = password;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        // Building the URL or the body may throw. Any such failure is logged and reported as
        // ResultFailed, so the callback is still answered.
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            body.put("token", cloud.domain.token);
            CloudRequest request = new CloudRequest(new URL(cloud.baseUrl, "user/session"), cloud);
            request.method = "POST";
            request.setBody(body);
            request.jsonCallback = new UserUpdateCallback(cloud, password, callback);
            request.stringCallback = this;
            request.start();
        } catch (Exception e) {
            Log2.error("login " + email + ": " + e, e);
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }

    @Override
    public void onFailure(int responseCode, String errorText) {
        Log2.debug("login " + email + " failed: " + responseCode + " " + errorText);
        // toResult maps the status to a ResultCode, and status 0 (no answer) goes through it as
        // well.
        callback.onResult(CloudConnector.toResult(responseCode), null);
    }
}
