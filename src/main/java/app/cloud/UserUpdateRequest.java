/*
 * Builds its own CloudRequest to the path for the user's uuid, carrying the user's session and
 * base JSON. Success goes to a UserUpdateCallback, which gets the user's current password and the
 * caller's callback. Failure goes to onFailure, which turns the status into a ResultCode.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.core.gateway.cloud.CloudRequest;
import app.model.User;
import app.util.Log2;

import java.net.URL;

/**
 * Saving the account once the internet is there: PUT user/<uuid> with the user's fields under its
 * session. The answer is the stored user, applied to the domain's user.
 */
public final class UserUpdateRequest implements FeedbackCallback, StringCallback {
    public final CloudConnector cloud;
    public final User user;
    public final ResultCallback callback;

    public UserUpdateRequest(CloudConnector cloud, User user, ResultCallback callback) {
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
        // Any exception while building the request is logged and answered with ResultFailed.
        try {
            CloudRequest request = new CloudRequest(new URL(cloud.baseUrl, "user/" + user.uuid), cloud);
            request.method = "PUT";
            request.setSession(user.session);
            request.setBody(user.toBaseJson());
            // The stored password is handed on here, just as the typed password is at login.
            request.jsonCallback = new UserUpdateCallback(cloud, user.password, callback);
            request.stringCallback = this;
            request.start();
        } catch (Exception e) {
            Log2.error("updateUser " + user + ": " + e, e);
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }

    @Override
    public void onFailure(int responseCode, String errorText) {
        Log2.debug("updateUser failed: " + responseCode + " " + errorText);
        callback.onResult(CloudConnector.toResult(responseCode), null);
    }
}
