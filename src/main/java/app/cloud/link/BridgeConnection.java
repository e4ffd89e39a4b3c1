/*
 * connect picks a stream and opens one wire for the network on it. The stream is the app's shared
 * cloud stream, or, for an enabled external bridge with a URL, a per-network stream kept in
 * casa.streams and created on first use. close drops the wire so that connect can open a new one;
 * both lock on this object. A received "changed" telegram triggers a network sync.
 */
package app.cloud.link;

import veldenia.ambi.gateway.remote.CloudStream;
import veldenia.ambi.ui.Casa;

import app.core.gateway.GatewayLink;
import app.core.gateway.cloud.Telegram;
import app.core.gateway.cloud.Wire;
import app.core.gateway.cloud.WireCallback;
import app.core.model.Unit;
import app.util.Log2;

/**
 * The network's wire on the bridge websocket while this phone is its gateway or it uses an
 * external bridge: the app's bridge stream, or a stream to the network's external bridge URL. A
 * telegram of type "changed" on the wire means the network changed elsewhere: it is synced
 * from the cloud, and the gateway passes the new states on to the lamps.
 */
public class BridgeConnection implements WireCallback {
    public final GatewayLink link;
    public Wire wire;

    public BridgeConnection(GatewayLink link) {
        this.link = link;
    }

    public synchronized void connect() {
        // One wire at a time: a second connect while a wire exists does nothing.
        if (wire != null) {
            return;
        }
        Unit network = link.network;
        Casa casa = network.domain.casa;
        CloudStream stream = casa.cloudStream;
        if (network.externalBridgeEnabled && network.externalBridgeUrl != null) {
            stream = casa.streams.get(network.id);
            if (stream == null) {
                stream = casa.createStream(network.id, network.externalBridgeUrl);
            }
        }
        // Without a stream no wire is opened, and a later connect can try again.
        if (stream == null) {
            Log2.info(this + " no stream");
            return;
        }
        wire = stream.openWire(network, this);
    }

    public synchronized void close() {
        if (wire != null) {
            wire.close();
            wire = null;
        }
    }

    public boolean isConnected() {
        // Read once into a local, so that close on another thread can't null it between the
        // checks.
        Wire w = wire;
        return w != null && w.opened && w.stream.isConnected();
    }

    @Override
    public void onTelegram(Wire wire, Telegram telegram) {
        Log2.info(this + " received " + telegram);
        if ("changed".equals(telegram.json.optString("type"))) {
            link.network.synchronize(null);
        }
    }

    @Override
    public String toString() {
        return "BridgeConnection(" + link.network + ")";
    }
}
