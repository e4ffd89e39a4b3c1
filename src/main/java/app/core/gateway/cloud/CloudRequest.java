/*
 * Binds an HTTP request to its cloud connector so the connector can track it while it is in
 * flight. start registers the request in the pending list under that list's lock before sending
 * it. finish removes it before the base handling runs.
 */
package app.core.gateway.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.HttpRequest;

import java.net.URL;

import org.json.JSONObject;

/**
 * A request to the cloud server: the connector lists it as pending until its answer has been
 * handled, and marks the queue when it got no answer.
 */
public class CloudRequest extends HttpRequest {
    public final CloudConnector cloud;

    public CloudRequest(URL url, CloudConnector cloud) {
        super(url, null);
        this.cloud = cloud;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void start() {
        prepare();
        // The request is registered before send, so an answer that arrives quickly and calls
        // finish finds it in the list.
        synchronized (cloud.pendingRequests) {
            cloud.pendingRequests.add(this);
        }
        send();
    }

    @Override
    public void finish(String error) {
        cloud.removePendingRequest(this);
        // A response code of zero means no HTTP answer arrived; unless the request was cancelled,
        // this flags the connector's queue.
        if (responseCode == 0 && !cancelled) {
            cloud.queueScheduled = true;
        }
        super.finish(error);
    }
}
