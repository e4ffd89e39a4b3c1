/*
 * A Runnable that closes one websocket client on whichever thread or executor runs it.
 */
package app.core.gateway.cloud;

import org.java_websocket.client.WebSocketClient;

/**
 * Closes a websocket client that CloudStream has let go of.
 */
public final class SocketCloser implements Runnable {
    public final WebSocketClient client;

    public SocketCloser(WebSocketClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.close();
    }
}
