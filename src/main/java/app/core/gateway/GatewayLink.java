/*
 * Routes a network's controls and state changes to its lamp gateways. A two-slot array holds the
 * Bluetooth runner and a Hue gateway. Slot writes and the snapshots from getGateways synchronize
 * on the link, while runner and connection are copied into locals before use, so each call works
 * with one value. Requests queued by enqueue wait until start, which starts every gateway and then
 * passes the requests to the runner, or runs them directly when no runner is set. close and reset
 * take these pieces down again.
 */
package app.core.gateway;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConflictMonitor;
import app.cloud.link.BridgeConnection;
import app.device.Device;
import app.gateway.Gateway;
import app.model.Cell;
import app.model.ControlGroup;
import app.model.Scene;
import app.model.SceneEntry;
import app.model.SensorParameter;
import app.model.Unit;
import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything a network talks to its lamps through: the Bluetooth gateway (runner, slot 0), a Hue
 * bridge (slot 1) and, when this phone is the network's gateway, the bridge connection.
 * Network-wide controls go to the runner; unit states go to every gateway.
 */
public class GatewayLink {
    /**
     * These indexes point into gateways; setRunner always writes slot 0, so the runner and the
     * Bluetooth slot stay the same object.
     */
    public static final int SLOT_BLUETOOTH = 0;
    public static final int SLOT_HUE = 1;

    public final app.core.model.Unit network;
    public ActionRunner runner;
    public BridgeConnection connection;
    /**
     * getGateways skips empty slots; a slot index other than 0 or 1 passed to setGateway throws
     * ArrayIndexOutOfBoundsException.
     */
    public final Gateway[] gateways = new Gateway[2];
    /**
     * Guarded by its own monitor rather than the link's, and kept in the order that enqueue
     * inserts.
     */
    public final List<Runnable> requests = new ArrayList<>();

    public GatewayLink(app.core.model.Unit network) {
        this.network = network;
    }

    public synchronized void setRunner(ActionRunner runner) {
        this.runner = runner;
        // Keeps slot 0 in step with runner, so passing null also empties the slot.
        gateways[SLOT_BLUETOOTH] = runner;
    }

    public synchronized void setGateway(int slot, Gateway gateway) {
        gateways[slot] = gateway;
    }

    public synchronized List<Gateway> getGateways() {
        // Returns a fresh list on every call, so callers loop over it without holding the lock
        // while slots change.
        List<Gateway> list = new ArrayList<>();
        for (Gateway g : gateways) {
            if (g != null) {
                list.add(g);
            }
        }
        return list;
    }

    public ConflictMonitor getConfigState() {
        ActionRunner r = runner;
        // Returns null when no runner is set.
        return r != null ? r.monitor : null;
    }

    public boolean isOnline() {
        // The demo network's units are virtual devices, always there (VirtualDevice).
        if (network.isDemo()) {
            return true;
        }
        // The network counts as online when any gateway reports itself available, or else when the
        // bridge connection is connected.
        for (Gateway g : getGateways()) {
            if (g.isAvailable()) {
                return true;
            }
        }
        BridgeConnection c = connection;
        return c != null && c.isConnected();
    }

    public void start() {
        for (Gateway g : getGateways()) {
            // checkNetwork runs before start for each gateway in turn.
            g.checkNetwork();
            g.start();
        }
        List<Runnable> list;
        // The queue is copied and cleared under its lock, so each queued request runs only once
        // and requests added while these run wait for the next start.
        synchronized (requests) {
            list = new ArrayList<>(requests);
            requests.clear();
        }
        for (Runnable r : list) {
            // The runner is read again for each request. With a runner, the request is handed to
            // runWhenReady; without one, it runs at once on this thread.
            ActionRunner ar = runner;
            if (ar != null) {
                ar.runWhenReady(r);
            } else {
                r.run();
            }
        }
    }

    public void stop() {
        for (Gateway g : getGateways()) {
            g.stop();
        }
    }

    /**
     * Stops and detaches every gateway and closes the bridge connection.
     */
    public void close() {
        for (Gateway g : getGateways()) {
            g.detach();
        }
        // Both slots and runner are cleared under one lock, so setRunner and getGateways never see
        // a half-cleared state.
        synchronized (this) {
            gateways[SLOT_BLUETOOTH] = null;
            gateways[SLOT_HUE] = null;
            runner = null;
        }
        BridgeConnection c = connection;
        if (c != null) {
            c.close();
            // Clearing the field makes a later connect create a new BridgeConnection.
            connection = null;
        }
    }

    /**
     * Drops the Bluetooth gateway; the network picks a new one when it next starts.
     */
    public void reset() {
        // Only the runner is detached; the Hue slot and the bridge connection stay. Requests still
        // waiting in the queue are dropped.
        ActionRunner r = runner;
        if (r != null) {
            r.detach();
        }
        setRunner(null);
        synchronized (requests) {
            requests.clear();
        }
    }

    /**
     * Queues a request for the gateway; a lower priority runs earlier. Requests run when the link
     * starts.
     */
    public void enqueue(int priority, Runnable request) {
        synchronized (requests) {
            // The priority is clamped to the range 0 to size and used as the insertion index, so
            // it sets a position rather than a sort key. With 3 requests queued, priority 1
            // inserts at index 1, priority 10 appends at index 3, and -5 goes to the front; a new
            // request with the same priority as an earlier one lands ahead of it.
            requests.add(Math.min(Math.max(priority, 0), requests.size()), request);
        }
    }

    /**
     * Makes this phone the network's gateway towards the cloud.
     */
    public void connect() {
        // The BridgeConnection is made once and reused, and connect is called on every call,
        // including on an existing connection.
        if (connection == null) {
            connection = new BridgeConnection(this);
        }
        connection.connect();
    }

    /**
     * Opens or closes the connection to the network's external bridge URL.
     */
    public void setExternalBridge(boolean enabled) {
        BridgeConnection c = connection;
        // Enabling with no externalBridgeUrl does nothing. Disabling keeps the connection while
        // this device is the network's gateway.
        if (enabled && network.externalBridgeUrl != null) {
            connect();
        } else if (!enabled && c != null && !network.isGatewayOnThisDevice()) {
            c.close();
            connection = null;
        }
    }

    public JSONObject exportRuntime() {
        JSONObject json = new JSONObject();
        try {
            ActionRunner r = runner;
            if (r != null) {
                // Adds a "bluetooth" entry only when a runner is set and a "hue" entry only when
                // slot 1 holds a HueGateway. On a JSONException, the error is logged and the
                // entries put so far are returned.
                json.put("bluetooth", r.device.buildDiagnostics());
            }
            Gateway hue = gateways[SLOT_HUE];
            if (hue instanceof app.gateway.hue.HueGateway) {
                json.put("hue", ((app.gateway.hue.HueGateway) hue).buildDiagnostics());
            }
        } catch (JSONException x) {
            Log2.error(this + " exportRuntime " + x, x);
        }
        return json;
    }

    // unit states

    /**
     * A unit took a new state in the app: every gateway sends it on.
     */
    public void publish(Unit unit, ControlGroup state, Scene scene) {
        for (Gateway g : getGateways()) {
            // Every present gateway, taken in slot order, gets the same unit, state and scene.
            g.applyState(unit, state, scene);
        }
    }

    public void sendLevel(Unit unit, int targetLevel, boolean acknowledged) {
        ActionRunner r = runner;
        if (r != null) {
            // targetLevel is on a 0 to 255 scale and is mapped to 0 to 1, so 128 gives about 0.502
            // and 255 gives 1.0.
            r.setPhysicalLevel(targetLevel / 255.0f, 0.0f, 1.0f, unit);
        }
    }

    public void scheduleApply(Unit unit) {
        ActionRunner r = runner;
        if (r != null) {
            // Only the Bluetooth runner is asked; with no runner, nothing happens.
            r.restoreUnitLevel(unit);
        }
    }

    public void applyFade(float level, Scene scene) {
        // The demo network has no gateway: its virtual units take the scene's states, dimmed to
        // the level, as HueGateway.applyFade does for its lamps.
        if (network.isDemo()) {
            for (SceneEntry r : scene.getFixtureStates()) {
                // A level of 0 passes a null scene to applyState, while any other level passes the
                // scene along with the dimmed state.
                r.unit.applyState(r.unit.fixtureType.applyDimming(r.group, level), level == 0 ? null : scene);
            }
            return;
        }
        for (Gateway g : getGateways()) {
            // Outside the demo network, every present gateway fades the scene to the level.
            g.applyFade(level, scene);
        }
    }

    /**
     * Units keep a scene: each entry's state goes to its unit for that scene, which the unit takes
     * when the scene is recalled.
     */
    public void storeScene(Scene scene) {
        ActionRunner r = runner;
        if (r != null) {
            for (SceneEntry entry : scene.getFixtureStates()) {
                // Entries without a unit are skipped, and flush is called once after all entries
                // have been stored.
                if (entry.unit != null) {
                    r.storeSceneState(entry.unit, entry.group, scene);
                }
            }
            r.flush();
        }
    }

    /**
     * Asks the unit for the sensor's current value; the reply updates the unit.
     */
    public void readSensor(SensorParameter sensor, Unit unit) {
        ActionRunner r = runner;
        if (r != null) {
            r.readSensor(sensor, unit);
        }
    }

    /**
     * The Bluetooth devices of this network in range now.
     */
    public List<Device> getConnectedDevices() {
        List<Device> list = new ArrayList<>();
        // The connector is reached through network.domain.casa. Only devices whose network is this
        // very object, and which are reachable, are listed.
        BluetoothConnector connector = network.domain.casa.bluetoothConnector;
        if (connector != null) {
            for (BtDevice d : connector.getDevices()) {
                if (d.network == network && d.isReachable()) {
                    list.add(d);
                }
            }
        }
        return list;
    }

    // controls of a cell; a null cell is the whole network

    public void setLevel(float value, Cell cell) {
        // This and each control below does nothing while no runner is set.
        ActionRunner r = runner;
        if (r != null) {
            r.setLevel(value, cell);
        }
    }

    /**
     * Any state but 0 switches on.
     */
    public void setState(int value, Cell cell) {
        // So setState(-1) gives level 1.0 and setState(0) gives level 0.0.
        setLevel(value != 0 ? 1.0f : 0.0f, cell);
    }

    public void setTemperature(float kelvin, Cell cell) {
        ActionRunner r = runner;
        if (r != null) {
            // The value is rounded to the nearest whole kelvin, so 2700.5 is sent as 2701.
            r.setTemperature(Math.round(kelvin), cell);
        }
    }

    /**
     * An effect is the scene with that id.
     */
    public void setEffect(int sceneId, Cell cell) {
        ActionRunner r = runner;
        // The scene is set to full level 1.0 on the runner, and the cell takes no part. An unknown
        // id or a missing runner does nothing, though the scene is looked up even when no runner
        // is set.
        Scene scene = network.findSceneById(sceneId);
        if (r != null && scene != null) {
            r.setSceneLevel(1.0f, scene);
        }
    }

    public void setColor(float x, float y, Cell cell) {
        ActionRunner r = runner;
        if (r != null) {
            r.setColorXY(x, y, cell);
        }
    }

    public void setTint(float value, Cell cell) {
        ActionRunner r = runner;
        if (r != null) {
            r.setWhiteColorBalance(value, cell);
        }
    }

    public void setVertical(float value, Cell cell) {
        ActionRunner r = runner;
        if (r != null) {
            r.setVertical(value, cell);
        }
    }

    /**
     * Hands manual control back to the automation.
     */
    public void resetControl(Cell cell) {
        ActionRunner r = runner;
        if (r != null) {
            // Passes the cell on unchanged, where null stands for the whole network.
            r.resumeAutomation(cell);
        }
    }

    public void refreshControl(Cell cell) {
        ActionRunner r = runner;
        if (r != null) {
            r.restoreLevel(cell);
        }
    }

    @Override
    public String toString() {
        // This text also appears in the log message of exportRuntime.
        return "GatewayLink(" + network.name + ", " + runner + ")";
    }
}
