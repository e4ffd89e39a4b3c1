/*
 * One network's channel on the shared CloudStream. open and close build the control telegrams,
 * send stamps every outgoing object with the wire id, and receive hands incoming telegrams to the
 * callback. id must be set before open, because send reads it on each call. close also removes the
 * wire from the stream's wires, and PingTask checks that list to decide whether to keep the socket
 * up.
 */
package app.core.gateway.cloud;

import veldenia.ambi.gateway.remote.CloudStream;

import app.core.model.Unit;
import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A network's channel on the bridge websocket. Opening sends
 * {"wire": id, "type": "open", "network": network id, "session": network session, "token": device token};
 * every telegram of the wire carries its id (the server sends {"wire": id, "type": "changed"} when
 * the network changed), closing sends {"wire": id, "type": "close"}.
 */
public class Wire {
    public final CloudStream stream;
    public final Unit network;
    public final WireCallback callback;
    public int id;
    /**
     * True only between open and close; close sends its telegram only while this is set.
     */
    public boolean opened;

    public Wire(CloudStream stream, Unit network, WireCallback callback) {
        this.stream = stream;
        this.network = network;
        this.callback = callback;
    }

    public void open(String token) {
        JSONObject json = new JSONObject();
        // A failing put is only logged, and the object is still sent with the fields put so far.
        try {
            json.put("type", "open");
            json.put("network", network.id);
            json.put("session", network.session);
            json.put("token", token);
        } catch (JSONException e) {
            Log2.error(this + " open: " + e, e);
        }
        send(json);
        opened = true;
    }

    public void send(JSONObject json) {
        try {
            // put replaces any existing "wire" key, so this wire's id always takes precedence over
            // one already in the object.
            json.put("wire", id);
        } catch (JSONException e) {
            Log2.error(this + " send: " + e, e);
        }
        stream.sendTelegram(new Telegram(json));
    }

    public void receive(Telegram telegram) {
        // Without a callback, incoming telegrams are dropped.
        if (callback != null) {
            callback.onTelegram(this, telegram);
        }
    }

    public void close() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "close");
        } catch (JSONException e) {
            Log2.error(this + " close: " + e, e);
        }
        // A wire that was never opened, or is already closed, is removed without a close telegram,
        // so calling close twice sends only one.
        if (opened) {
            send(json);
        }
        opened = false;
        stream.wires.remove(this);
    }

    @Override
    public String toString() {
        return "Wire(" + id + ", " + network + ")";
    }
}
