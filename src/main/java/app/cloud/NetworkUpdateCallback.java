/*
 * Merges a JSON array of network records into the connector's domain. Each record is matched by
 * its "network" id, or a new unit is created and registered under that id. The record's fields
 * then overwrite the unit's session, key, role, name and type. Afterwards the optional callback
 * gets ResultOk. Data that is not an array gives ResultFailed. The HTTP response code is not
 * consulted.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.core.model.Unit;
import app.model.NetworkType;
import app.model.Role;

import app.util.UiUtils;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetworkUpdateCallback implements JsonCallback {

    public final CloudConnector cloud;
    public final String network;
    public final ResultCallback callback; // nullable

    public NetworkUpdateCallback(CloudConnector cloud, String network, ResultCallback callback) {
        this.cloud = cloud;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onJson(int responseCode, Object data) {
        ResultCode result;
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    String networkId = item.optString("network", null);
                    Unit net = cloud.domain.findNetwork(networkId);
                    // The new unit gets its id before addNetwork, so later records with the same
                    // id in this array find it and update it.
                    if (net == null) {
                        net = cloud.domain.createNetwork();
                        net.id = networkId;
                        cloud.domain.addNetwork(net);
                    }
                    String owner = net.defaultEmail;
                    byte[] emptyBytes = UiUtils.EMPTY_BYTES;
                    // The unit is marked changed only when the stored value really differs from
                    // the string given at construction.
                    if (!Objects.equals(network, owner)) {
                        net.defaultEmail = network;
                        net.changed = true;
                    }
                    net.setSession(item.optString("session", null));
                    // optInt yields 0 when "keyID" is missing, so a record without it resets keyId
                    // to 0.
                    net.keyId = item.optInt("keyID");
                    // A role is set only when fromOrdinal recognises the number. A present
                    // "manager" flag below then overrides it with RoleAdmin or RoleUser.
                    Role role = Role.fromOrdinal(item.optInt("role"));
                    if (role != null) {
                        net.role = role;
                    }
                    if (item.opt("manager") != null) {
                        net.role = item.optBoolean("manager") ? Role.RoleAdmin : Role.RoleUser;
                    }
                    net.setName(item.optString("name", null));
                    // A missing "type" reads as 0 and is mapped through NetworkType.fromIndex(0).
                    net.setType(NetworkType.fromIndex(item.optInt("type")));
                    net.retryCount = 0;
                    net.keyStorePending = null;
                }
            }
            // The domain has already been updated at this point, so a null callback only skips the
            // report.
            if (callback == null) {
                return;
            }
            result = ResultCode.ResultOk;
        } else {
            if (callback == null) {
                return;
            }
            result = ResultCode.ResultFailed;
        }
        callback.onResult(result, null);
    }
}
