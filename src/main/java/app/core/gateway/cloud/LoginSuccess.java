/*
 * Success half of the network login. It reads the session, keyID and role from a JSON object
 * answer into the network and clears forceLogin. It then posts ResultOk with the raw answer to the
 * Unit handler.
 */
package app.core.gateway.cloud;

import app.cloud.JsonCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.Role;
import app.util.Log2;

import org.json.JSONObject;

/**
 * The network login went through: the network takes the session, key id and role of the answer,
 * the forced login is done, and the login callback goes on, on the network handler where the sync
 * runs.
 */
public final class LoginSuccess implements JsonCallback {
    public final Unit network;
    public final ResultCallback callback;

    public LoginSuccess(Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onJson(int responseCode, Object data) {
        Log2.debug(network + " login: " + responseCode);
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            // A missing "session" sets null and a missing "keyID" gives optInt's 0, so an answer
            // without these fields clears the old values.
            network.setSession(json.optString("session", null));
            network.keyId = json.optInt("keyID");
            // role is replaced only when the answer has it; otherwise the current role stays.
            if (json.has("role")) {
                network.role = Role.fromOrdinal(json.optInt("role"));
            }
            network.forceLogin = false;
        }
        // The network fields are set before the post, so the callback reads the new session; an
        // answer that is not a JSON object still reports OK but keeps forceLogin.
        Unit.handler.post(() -> callback.onResult(ResultCode.ResultOk, data));
    }
}
