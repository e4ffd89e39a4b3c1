/*
 * A Runnable that cancels every request in the list it was given.
 */
package app.core.gateway.cloud;

import app.cloud.HttpRequest;

import java.util.ArrayList;

/**
 * Cancels the requests taken from the connector's queue; each reports that it got no answer.
 */
public final class FlushRequestsTask implements Runnable {
    /**
     * run iterates this list directly, so changing the list while run is going on would make the
     * ArrayList iterator throw.
     */
    public final ArrayList<HttpRequest> requests;

    public FlushRequestsTask(ArrayList<HttpRequest> requests) {
        this.requests = requests;
    }

    @Override
    public void run() {
        for (HttpRequest request : requests) {
            request.cancel();
        }
    }
}
