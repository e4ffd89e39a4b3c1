/*
 * Handles the cloud's reply to a network creation request. On success it copies the reply's fields
 * into the Unit, and in every case it reports the result to the sync.
 */
package app.core.model;

import org.json.JSONObject;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.model.Role;

/**
 * The cloud has created the network: it keeps the new cloud id and the session of its creator,
 * who administers it, and the sync goes on.
 */
public final class CreateNetworkCallback implements ResultCallback {
    public final Unit network;

    public CreateNetworkCallback(Unit network) {
        this.network = network;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        if (result == ResultCode.ResultOk && data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            // Falls back to the current id when the reply has none.
            network.id = json.optString("id", network.id);
            String session = json.optString("session", null);
            // keyId is read only together with a session; without one the network keeps its old
            // session and key id.
            if (session != null) {
                network.setSession(session);
                network.keyId = json.optInt("keyID");
            }
            network.role = Role.RoleAdmin;
            // Schedules a save so the new id and role are stored.
            network.markTimestamp();
        }
        // Runs for failures too, so every reply either advances or ends the sync.
        network.onSyncResult(result);
    }
}
