/*
 * Sync step run on the cloud's reply to the uuid lookup. Each branch either advances the sync
 * through continueSynchronize or ends it through onSyncResult.
 */
package app.core.model;

import org.json.JSONObject;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;

/**
 * The cloud's answer to looking the network up by its uuid. A found network takes the cloud's id,
 * name and type and the sync goes on with the login. A network of unknown type that the cloud does
 * not know is not found; any other unknown network is created by the login stage.
 */
public final class ResolveUuidCallback implements ResultCallback {
    public final Unit network;

    public ResolveUuidCallback(Unit network) {
        this.network = network;
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        if (result == ResultCode.ResultOk && data instanceof JSONObject) {
            network.importSummary((JSONObject) data, true);
            // Cleared in both the found and the not-found case before the sync continues.
            network.needsResolve = false;
            network.continueSynchronize();
        } else if (result == ResultCode.ResultNotFound && network.type != app.model.NetworkType.NetworkTypeUnknown) {
            network.needsResolve = false;
            network.id = null;
            network.continueSynchronize();
        } else {
            // Any other error, or not found for a network of unknown type, ends the sync with that
            // result.
            network.onSyncResult(result);
        }
    }
}
