/*
 * Chooses the target after the network check: the given network, otherwise the domain's current
 * network, otherwise the entry's own site id. The entry's JSON, with the role ordinal and the
 * email, goes out by PUT, carrying the network's session only when a network is the target. A
 * wrapping callback sets the role on the entry only on ResultOk and then passes the result on.
 */
package app.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.core.model.Unit;
import app.model.AccessControl;
import app.model.Role;
import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the user with the e-mail address a role on the network (the open network when none is
 * given), once the internet is there: PUT network/<id>/acl with the access entry, "role" and
 * "email", under the network's session. Without a network it is the site of the entry:
 * PUT site/<entry id>/acl under the user's session. A new e-mail address invites that user; the
 * entry takes the role once the cloud accepted it.
 */
public final class UserRoleRequest implements FeedbackCallback {
    public final CloudConnector cloud;
    public final Unit network;
    public final AccessControl access;
    public final Role role;
    public final String email;
    public final ResultCallback callback;

    public UserRoleRequest(CloudConnector cloud, Unit network, AccessControl access, Role role, String email, ResultCallback callback) {
        this.cloud = cloud;
        this.network = network;
        this.access = access;
        this.role = role;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        Unit target = network != null ? network : cloud.domain.currentNetwork;
        // With no network and no entry id there is no path to send to. A connection failure takes
        // precedence, so the callback gets ResultNoConnection when both apply.
        if (!ok || target == null && access.id == null) {
            callback.onResult(ok ? ResultCode.ResultFailed : ResultCode.ResultNoConnection, null);
            return;
        }
        JSONObject body = access.toJson();
        try {
            body.put("role", role.ordinal());
            body.put("email", email);
        } catch (JSONException e) {
            // A JSON error is only logged, and the request still goes out with whatever fields
            // were set.
            Log2.error("setRole " + email + ": " + e, e);
        }
        String path = target != null ? "network/" + target.id + "/acl" : "site/" + access.id + "/acl";
        cloud.sendRequest(path, "setRole " + path + ": ", target != null ? target.session : null, true, "PUT", body, null, (result, data) -> {
            if (result == ResultCode.ResultOk) {
                access.role = role;
            }
            callback.onResult(result, data);
        });
    }
}
