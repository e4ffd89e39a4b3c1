/*
 * Holds a network's device settings and their revision. save is the path that records a change.
 * toJson writes revision, key, beacon and control options, skipping any that are null.
 */
package app.model;

import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network-wide device settings ("settings" of a network): the beacon configuration and the
 * manual-control options.
 */
public class DeviceInfo {
    public final app.core.model.Unit network;
    /**
     * Starts at 1 for new settings, and each save raises it by one before the change is announced.
     */
    public int revision = 1;
    public BeaconConfig beacon;
    public SignalInfo controlOptions;
    // whether managers are told about firmware updates for the network
    public boolean notifyUpdates = true;
    // "key" of the stored settings; the network list marks networks that have one
    public String key;

    public DeviceInfo(app.core.model.Unit network) {
        this.network = network;
    }

    /**
     * Stores a change: a new revision (at 2000 the network starts a new generation), the network
     * marked changed and exported, so the change also reaches the cloud.
     */
    public void save() {
        // The increment comes before the check, so the save that raises the revision from 1999 to
        // 2000 is the first to call bumpGeneration.
        if (++revision >= 2000) {
            network.bumpGeneration();
        }
        network.notifyChanged();
        network.exportChanges();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("revision", revision);
            if (key != null) {
                json.put("key", key);
            }
            if (beacon != null) {
                json.put("beacon", beacon.toJson());
            }
            if (controlOptions != null) {
                json.put("control", controlOptions.toJson());
            }
        } catch (JSONException e) {
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }
}
