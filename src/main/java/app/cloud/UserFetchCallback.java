/*
 * Handles the result of fetching a user. On success it parses the JSON into a new User and copies
 * over the password and session of the user given at construction. It then stores that user in the
 * domain. Failures are passed to the optional callback together with their original data.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.model.User;

import app.util.Log2;

import org.json.JSONObject;

public final class UserFetchCallback implements ResultCallback {

    public final CloudConnector cloud;
    public final User user;
    public final ResultCallback callback; // nullable

    public UserFetchCallback(CloudConnector cloud, User user, ResultCallback callback) {
        this.cloud = cloud;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object data) {
        if (resultCode == ResultCode.ResultOk) {
            // A successful result is expected to be a JSONObject; any other type throws
            // ClassCastException.
            JSONObject json = (JSONObject) data;
            Log2.debug("getUser result=" + json);
            User fetched = User.fromJson(json, cloud.domain);
            if (fetched != null) {
                // The credentials come from the constructor's user, so the domain copy keeps the
                // local password and session whatever the fetched JSON holds.
                fetched.password = user.password;
                fetched.session = user.session;
                cloud.domain.updateUser(fetched);
            }
            if (callback != null) {
                // Reports domain.user rather than fetched, and reports success even when
                // parsing returned null.
                callback.onResult(ResultCode.ResultOk, cloud.domain.user);
            }
        } else if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }
}
