/*
 * A thin holder for one JSON message; the no-argument constructor leaves json null until it is
 * set.
 */
package app.core.gateway.cloud;

/**
 * One message on the bridge websocket: a JSON object whose "wire" field names the wire it belongs
 * to.
 */
public class Telegram {
    public org.json.JSONObject json;

    public Telegram() {
    }

    public Telegram(org.json.JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "Telegram(" + json + ")";
    }
}
