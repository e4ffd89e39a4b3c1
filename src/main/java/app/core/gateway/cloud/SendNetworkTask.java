/*
 * Deletes an access entry in the cloud once the connection check succeeds. onFeedback builds the
 * network or site ACL path and sends a signed DELETE with the entry's JSON as the body. As that
 * request's callback, onResult updates the user's site list and then passes the result on.
 */
package app.core.gateway.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.FeedbackCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.AccessControl;
import app.model.Site;
import app.model.User;

/**
 * CloudConnector.sendNetworkData once the internet is there: removes the access of the user
 * <path>. With a network it is network/<id>/acl/<path> under the network's session, otherwise the
 * site of the entry: site/<entry id>/acl/<path>. A removed site entry leaves the user's site list.
 */
public final class SendNetworkTask implements FeedbackCallback, ResultCallback {
    public final CloudConnector cloud;
    public final Unit network;
    public final AccessControl access;
    public final String path;
    public final ResultCallback callback;

    public SendNetworkTask(CloudConnector cloud, Unit network, AccessControl access, String path, ResultCallback callback) {
        this.cloud = cloud;
        this.network = network;
        this.access = access;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        // For example, a network with id 7 and the path "u1" give network/7/acl/u1; without a
        // network, an entry with id 3 gives site/3/acl/u1.
        String url = network != null ? "network/" + network.id + "/acl/" + path : "site/" + access.id + "/acl/" + path;
        // A null format means the callback gets no data back. The site route passes no session, so
        // sendRequest signs the request with the user's session.
        cloud.sendRequest(url, "deleteAccess " + url + ": ", network != null ? network.session : null, true, "DELETE",
                access.toJson(), null, this);
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        User user = cloud.domain.user;
        // The site list changes only after a successful removal of a site entry, and only while a
        // user exists; every result is still passed on.
        if (result == ResultCode.ResultOk && access.extension instanceof Site && user != null) {
            user.removeSite(access);
        }
        callback.onResult(result, data);
    }
}
