/*
 * Handles the server's reply to a network merge and applies it to the given network. On a
 * successful JSON reply, "status" picks the action: MERGED may install a new session and key id
 * and then takes the revision, UPTODATE only takes the revision, and FETCHED or CONFLICT replace
 * the local network data with the server's and drop pending key and password edits. Every reply,
 * successful or not, ends in network.onSyncResult().
 */
package app.model;

import org.json.JSONObject;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.util.Log2;

public final class NetworkMergeCallback implements ResultCallback {
   public final app.core.model.Unit network;

   public NetworkMergeCallback(app.core.model.Unit network) {
      this.network = network;
   }

   @Override
   public final void onResult(ResultCode result, Object data) {
      app.core.model.Unit network = this.network;
      // The old values are kept only for the log line after the switch.
      int oldRevision = network.revision;
      int oldGeneration = network.generation;
      Role oldRole = network.lastSyncRole;
      if(result == ResultCode.ResultOk && data instanceof JSONObject) {
         JSONObject json = (JSONObject)data;
         int revision = json.optInt("revision");
         // A missing status becomes the empty string and goes to the default branch.
         String status = json.optString("status", "");
         StringBuilder message;
         switch(status) {
         case "MERGED": {
            String session = json.optString("session", (String)null);
            // Without a session the key id stays unchanged, but the revision is still taken
            // through the fall-through.
            if(session != null) {
               network.setSession(session);
               network.keyId = json.optInt("keyID");
            }
         }
         // a merge also takes over the server's revision
         case "UPTODATE":
            network.revision = revision;
            break;
         case "FETCHED":
         case "CONFLICT": {
            JSONObject networkJson = json.optJSONObject("network");
            // The flag and the networkWillUpdate event come before applyJson; pending keys and
            // passwords are cleared before saveConfig, so the saved config holds the server data
            // without local pending edits.
            network.willUpdate = true;
            network.dispatchEvent(NetworkEvent.networkWillUpdate, network);
            network.applyJson(networkJson);
            network.domain.resetFailedNetworks();
            network.keyStorePending = null;
            network.guestPassword = null;
            network.managerPassword = null;
            network.keysChanged = false;
            network.saveConfig();
            break;
         }
         default:
            message = new StringBuilder();
            message.append(network);
            message.append(": mergeNetwork unknown status=");
            message.append(status);
            Log2.info(message.toString());
            break;
         }

         // The role is updated for any status, known or not; a missing role reads as ordinal 0.
         network.lastSyncRole = Role.fromOrdinal(json.optInt("role"));
         message = new StringBuilder();
         message.append("MERGE network=");
         message.append(network.name);
         message.append('(');
         message.append(network.id);
         message.append(") revision=(");
         message.append(oldRevision);
         message.append("->");
         message.append(revision);
         message.append(") generation=(");
         message.append(oldGeneration);
         message.append("->");
         message.append(network.generation);
         message.append(") role=(");
         message.append(oldRole);
         message.append("->");
         message.append(network.lastSyncRole);
         message.append(") status=");
         message.append(status);
         Log2.info(message.toString());
      }

      // Also reached for failed results and for payloads that are not JSON objects.
      network.onSyncResult(result);
   }
}
