/*
 * Applies a session response to the given user. A "user" id or a "session" in the JSON object
 * overwrites the matching field only when that key is present. The user is then stored in the
 * domain and returned with ResultOk. Data that is not a JSON object yields ResultFailed.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.model.User;

import org.json.JSONObject;

public final class UserSessionCallback implements JsonCallback {

    public final CloudConnector cloud;
    public final User user;
    public final ResultCallback callback; // nullable

    public UserSessionCallback(CloudConnector cloud, User user, ResultCallback callback) {
        this.cloud = cloud;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public final void onJson(int responseCode, Object data) {
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            String userId = json.optString("user", null);
            String session = json.optString("session", null);
            // optString with a null default leaves the existing uuid or session in place when a
            // key is absent.
            if (userId != null) {
                user.uuid = userId;
            }
            if (session != null) {
                user.session = session;
            }
            cloud.domain.updateUser(user);
            if (callback != null) {
                callback.onResult(ResultCode.ResultOk, user);
            }
        } else if (callback != null) {
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }
}
