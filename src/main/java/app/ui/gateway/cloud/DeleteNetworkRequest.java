/*
 * Leaves a network in two steps. onFeedback sends the DELETE once connectivity is reported.
 * onResult is reached with this object as the request's callback and removes the access entry on
 * success. The caller's callback hears the outcome in every case.
 */
package app.ui.gateway.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.FeedbackCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.AccessControl;
import app.model.User;

/**
 * The user gives up its access to a network, once the internet is there: DELETE
 * network/<id>/acl/<user uuid> under the user's session; the entry then leaves the user's list.
 */
public final class DeleteNetworkRequest implements FeedbackCallback, ResultCallback {
    public final CloudConnector cloud;
    public final AccessControl access;
    public final ResultCallback callback;

    public DeleteNetworkRequest(CloudConnector cloud, AccessControl access, ResultCallback callback) {
        this.cloud = cloud;
        this.access = access;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        User user = cloud.domain.user;
        if (!ok || user == null || !(access.extension instanceof Unit)) {
            // No connection gives ResultNoConnection. A connection without a user or without a
            // network target gives ResultFailed, and nothing is sent.
            callback.onResult(ok ? ResultCode.ResultFailed : ResultCode.ResultNoConnection, null);
            return;
        }
        String path = "network/" + ((Unit) access.extension).id + "/acl/" + user.uuid;
        cloud.sendRequest(path, "leaveNetwork " + path + ": ", null, true, "DELETE", null, null, this);
    }

    @Override
    public void onResult(ResultCode result, Object data) {
        User user = cloud.domain.user;
        // Only ResultOk removes the entry; any result is then passed on unchanged.
        if (result == ResultCode.ResultOk && user != null) {
            user.removeNetwork(access);
        }
        callback.onResult(result, data);
    }
}
