/*
 * Daylight sensor values with defaults of 5 for sensitivity and tolerance and 0 for the offset.
 * They are written to JSON and compared field by field.
 */
package app.model;

import app.util.Log2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Daylight sensor settings of a unit ("daylightSensor"): sensitivity and tolerance, and the
 * calibration offset added to readings.
 */
public class SensorConfig {
    public float sensitivity = 5f;
    public float tolerance = 5f;
    public int offset;

    /**
     * The offset is stored as "calibration", the key Unit.importFrom reads.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sensitivity", sensitivity);
            json.put("tolerance", tolerance);
            json.put("calibration", offset);
        } catch (JSONException e) {
            // On a JSON error the object is logged and returned holding the keys already put.
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SensorConfig)) {
            return false;
        }
        SensorConfig o = (SensorConfig) obj;
        // Equal configs have equal fields, so Objects.hash over the same three values gives them
        // equal hashes.
        return sensitivity == o.sensitivity && tolerance == o.tolerance && offset == o.offset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sensitivity, tolerance, offset);
    }
}
