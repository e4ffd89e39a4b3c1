/*
 * A timer task that keeps the stream's websocket up while at least one wire is registered. It
 * pings a connected client, or asks the stream to connect again when it is not connected.
 */
package app.core.gateway.cloud;

import veldenia.ambi.gateway.remote.CloudStream;

import app.util.Log2;

import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;

/**
 * Every few seconds while wires are open: a ping keeps the websocket alive, and a dropped
 * connection is made again.
 */
public final class PingTask extends TimerTask {
    public final CloudStream stream;

    public PingTask(CloudStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        // With no wires registered nothing is sent, and a dropped socket stays down.
        if (stream.wires.isEmpty()) {
            return;
        }
        if (stream.isConnected()) {
            // The client is read once into a local, so the null check and sendPing use the same
            // object.
            WebSocketClient client = stream.m_client;
            try {
                if (client != null) {
                    client.sendPing();
                }
            } catch (Exception e) {
                Log2.error(stream + " ping " + e, e);
            }
        } else {
            stream.connect();
        }
    }
}
