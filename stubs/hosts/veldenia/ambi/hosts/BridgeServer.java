// Stands in for the bridge websocket host (CloudStream's ws://<host>/bridge/): it keeps the wires of networks open and tells them of changes.
package veldenia.ambi.hosts;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.hosts.CloudServer.Network;
import veldenia.ambi.hosts.CloudServer.State;

/**
 * Telegrams are UTF-8 JSON in binary frames (CloudStream reads only those), routed by "wire".
 * {"wire", "type": "open", "network", "session", "token"} opens a wire when the session may read
 * the network: answered {"wire", "type": "opened"}, or {"wire", "type":
 * "error", "status": 401/404}. "close" ends the wire; any other telegram is passed on to the other
 * wires of the same network. When CloudApi stores a new revision of a network, every wire of it
 * opened with another device token gets {"wire", "type": "changed"}. The
 * websocket pings are answered by the library.
 */
final class BridgeServer extends WebSocketServer {
    static final class Wire {
        WebSocket socket;
        int id;
        String network, token;
    }

    final State state;
    final List<JSONObject> received = new ArrayList<>();
    final List<Wire> wires = new ArrayList<>();
    final CountDownLatch started = new CountDownLatch(1);

    BridgeServer(InetSocketAddress address, State state) {
        super(address);
        this.state = state;
        setReuseAddr(true);
        setDaemon(true);
    }

    void startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (wires) {
            wires.removeIf(w -> w.socket == socket);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        onMessage(socket, new String(data, StandardCharsets.UTF_8));
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        synchronized (received) {
            received.add(json);
        }
        int id = json.optInt("wire");
        String type = json.optString("type");
        try {
            if (type.equals("open")) {
                open(socket, id, json);
            } else if (type.equals("close")) {
                synchronized (wires) {
                    wires.removeIf(w -> w.socket == socket && w.id == id);
                }
            } else {
                Wire from = find(socket, id);
                for (Wire wire : copy()) {
                    if (from != null && wire != from && wire.network.equals(from.network)) {
                        send(wire, new JSONObject(text).put("wire", wire.id));
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    void open(WebSocket socket, int id, JSONObject json) throws JSONException {
        String networkId = json.optString("network", null);
        int role;
        synchronized (state) {
            Network network = networkId != null ? state.networks.get(networkId) : null;
            role = network == null ? -2 : CloudApi.role(state, network, state.sessions.get(json.optString("session", "")));
        }
        Wire wire = new Wire();
        wire.socket = socket;
        wire.id = id;
        if (role < CloudServer.USER) {
            send(wire, new JSONObject().put("wire", id).put("type", "error").put("status", role == -2 ? 404 : 401));
            return;
        }
        wire.network = networkId;
        wire.token = json.optString("token", null);
        synchronized (wires) {
            wires.add(wire);
        }
        send(wire, new JSONObject().put("wire", id).put("type", "opened"));
    }

    /** A new revision of the network was stored by the device with this token (null: by the server). */
    void changed(String networkId, String token) throws JSONException {
        for (Wire wire : copy()) {
            if (wire.network.equals(networkId) && (token == null || !Objects.equals(token, wire.token))) {
                send(wire, new JSONObject().put("wire", wire.id).put("type", "changed"));
            }
        }
    }

    Wire find(WebSocket socket, int id) {
        for (Wire wire : copy()) {
            if (wire.socket == socket && wire.id == id) {
                return wire;
            }
        }
        return null;
    }

    List<Wire> copy() {
        synchronized (wires) {
            return new ArrayList<>(wires);
        }
    }

    static void send(Wire wire, JSONObject json) {
        if (wire.socket.isOpen()) {
            wire.socket.send(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
