/*
 * Requests every unit's state, reports progress per unit, waits for the answers, then exports each
 * unit's runtime state into data and hands it over. Both listener methods are called from the
 * worker thread that start creates.
 */
package app.bluetooth.device;

import app.model.Unit;
import app.util.Log2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the runtime state of every unit of a network for a diagnostics report: each unit is
 * asked for its state over the network's Bluetooth gateway, then the answers (or what is known)
 * are added to data as "units". Runs on its own thread; the listener hears the progress and the
 * finished data.
 */
public class RequestTask implements Runnable {
    public interface Listener {
        void onProgress(int percent);

        void onDone(JSONObject data);
    }

    public static final long WAIT_MILLIS = 3000L;

    public final app.core.model.Unit network;
    public final Listener listener;
    /**
     * May be set before start. The task adds "units" to it, overwriting any earlier list, and
     * creates the object only when it is null.
     */
    public JSONObject data;

    public RequestTask(app.core.model.Unit network, Listener listener) {
        this.network = network;
        this.listener = listener;
    }

    public void start() {
        new Thread(this, "RequestTask").start();
    }

    @Override
    public void run() {
        List<Unit> units = network.getUnits();
        ActionRunner runner = network.gatewayLink.runner;
        int count = units.size();
        for (int i = 0; i < count; ++i) {
            if (runner != null) {
                runner.requestUnitState(units.get(i).deviceId, true, 10000);
            }
            // Percent after each request: with 3 units this reports 33, 66 and 100.
            listener.onProgress((i + 1) * 100 / Math.max(count, 1));
        }
        // The pause gives the units WAIT_MILLIS to answer. Without a runner nothing was requested,
        // so the known state is exported at once.
        if (runner != null) {
            try {
                Thread.sleep(WAIT_MILLIS);
            } catch (InterruptedException x) {
                // An interrupted wait ends the task without calling onDone.
                return;
            }
        }
        if (data == null) {
            data = new JSONObject();
        }
        try {
            JSONArray list = new JSONArray();
            for (Unit u : units) {
                JSONObject json = new JSONObject();
                json.put("deviceID", u.deviceId);
                u.exportRuntime(json);
                list.put(json);
            }
            data.put("units", list);
        } catch (JSONException x) {
            Log2.error(this + " run " + x, x);
        }
        listener.onDone(data);
    }
}
