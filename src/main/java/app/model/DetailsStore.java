/*
 * Keeps a unit's detail values in one JSON object, and changed records whether a put or clear
 * altered them, so the owner knows when to write back. load replaces everything by going through
 * clear and put. toJson returns a separate object with the gateway settings added. The DALI bus
 * and gateway fields are only held here.
 */
package app.model;

import app.util.Log2;

import veldenia.bus.DaliBus;
import veldenia.bus.DaliGateway;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of a unit's details: stored values by key, plus the DALI bus or gateway objects made
 * for the unit (Unit.getDaliLink, Unit.getDaliGateway). changed tells the details that a write-back
 * is due.
 */
public class DetailsStore {
    public final UnitDetails details;
    public final JSONObject values = new JSONObject();
    public DaliBus daliBus;
    public DaliGateway daliGateway;
    public boolean changed;

    public DetailsStore(UnitDetails details) {
        this.details = details;
    }

    /**
     * Replaces the stored values; a null object leaves them empty.
     */
    public void load(JSONObject json) {
        // Loading marks the store changed whenever it held values before or the new object has any
        // non-null value, even when the contents end up the same.
        clear();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(key, json.opt(key));
            }
        }
    }

    public synchronized Object get(String key) {
        return values.opt(key);
    }

    public synchronized void put(String key, Object value) {
        try {
            // Writes only on a real change. A null value for an existing key removes that key,
            // because org.json's put with null removes the mapping. An equal value leaves changed
            // untouched, so put("a", 1) twice sets it once.
            if (value == null ? values.has(key) : !value.equals(values.opt(key))) {
                values.put(key, value);
                changed = true;
            }
        } catch (JSONException e) {
            Log2.error(this + " put " + key + ": " + e, e);
        }
    }

    public synchronized void clear() {
        // Sets changed only when there was something to remove, so clearing an empty store is not
        // reported as a change.
        if (values.length() > 0) {
            changed = true;
        }
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * A copy of the values; the DALI gateway settings are added under "daliGateway".
     */
    public synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                json.put(key, values.opt(key));
            }
            // Written last, so a stored value under "daliGateway" is replaced by the gateway's own
            // settings.
            if (daliGateway != null) {
                json.put("daliGateway", daliGateway.toJson());
            }
        } catch (JSONException e) {
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }
}
