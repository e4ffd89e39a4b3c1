/*
 * Refreshes the domain's current user from a JSON object. If the domain has no user yet, one is
 * built from the JSON; otherwise the existing one reads the JSON in place. The constructor's
 * string is then stored as its password, the user is saved to the domain, and the optional
 * callback gets ResultOk. Non-object data gives ResultFailed.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;

import app.model.User;

import org.json.JSONObject;

public final class UserUpdateCallback implements JsonCallback {

    public final CloudConnector cloud;
    public final String network;
    public final ResultCallback callback; // nullable

    public UserUpdateCallback(CloudConnector cloud, String network, ResultCallback callback) {
        this.cloud = cloud;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onJson(int responseCode, Object data) {
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            Domain domain = cloud.domain;
            User current = domain.user;
            if (current == null) {
                current = User.fromJson(json, domain);
            } else {
                current.readFromJson(json);
            }
            // When there was no user and fromJson returns null, nothing is stored and the callback
            // is not called at all.
            if (current != null) {
                // The password given at construction is kept with the user.
                current.password = network;
                cloud.domain.updateUser(current);
                if (callback != null) {
                    callback.onResult(ResultCode.ResultOk, current);
                }
            }
        } else if (callback != null) {
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }
}
