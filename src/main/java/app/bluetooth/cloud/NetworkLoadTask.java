/*
 * Connectivity feedback bound to one network: once told the internet is up, it issues a GET for
 * network/<id> and passes the JSON object, or the failure, to the stored callback.
 */
package app.bluetooth.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.FeedbackCallback;
import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;

/**
 * Loads the network's cloud record (network/<id>) under the user's session once the internet is
 * there; the callback gets it (UnitView's SiteCallback then takes the network out of its site).
 */
public final class NetworkLoadTask implements FeedbackCallback {
    public final CloudConnector cloud;
    public final Unit network;
    public final ResultCallback callback;

    public NetworkLoadTask(CloudConnector cloud, Unit network, ResultCallback callback) {
        this.cloud = cloud;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onFeedback(boolean ok) {
        // Offline, no request is made at all: the callback gets ResultNoConnection with a null
        // result.
        if (!ok) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        String path = "network/" + network.id;
        cloud.sendRequest(path, "loadNetwork " + path + ": ", null, true, "GET", null,
                CloudConnector.ResponseFormat.JsonObject, callback);
    }
}
