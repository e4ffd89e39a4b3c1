/*
 * A feedback callback that runs after a connection check. Without a connection it reports
 * ResultNoConnection; otherwise it sends a signed GET for the network's record with the network's
 * session, asking for a JSON object.
 */
package app.core.gateway.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.FeedbackCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;

/**
 * CloudConnector.resolveNetwork once the internet is there: the network's cloud record
 * (network/<id>) is fetched under its session.
 */
public final class ResolveNetworkCallback implements FeedbackCallback {
    public final CloudConnector cloud;
    public final Unit network;
    public final ResultCallback callback;

    public ResolveNetworkCallback(CloudConnector cloud, Unit network, ResultCallback callback) {
        this.cloud = cloud;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        String path = "network/" + network.id;
        // The result callback goes straight to sendRequest, so it receives the JSON object, or
        // ResultFailed with null if the answer is not an object.
        cloud.sendRequest(path, "resolveNetwork " + path + ": ", network.session, true, "GET", null,
                CloudConnector.ResponseFormat.JsonObject, callback);
    }
}
