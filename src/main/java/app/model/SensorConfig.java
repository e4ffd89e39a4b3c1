package app.model;

import app.util.Log2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Daylight and presence sensor settings of a unit ("daylightSensor"): sensitivity and tolerance,
 * the calibration offset added to readings, and the hold and fade times in seconds.
 */
public class SensorConfig {
    public float sensitivity = 5f;
    public float tolerance = 5f;
    public int offset;
    public int holdTime;
    public int fadeTime;

    /**
     * The offset is stored as "calibration", the key Unit.importFrom reads.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sensitivity", sensitivity);
            json.put("tolerance", tolerance);
            json.put("calibration", offset);
            json.put("holdTime", holdTime);
            json.put("fadeTime", fadeTime);
        } catch (JSONException e) {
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
        return sensitivity == o.sensitivity && tolerance == o.tolerance && offset == o.offset && holdTime == o.holdTime
                && fadeTime == o.fadeTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sensitivity, tolerance, offset, holdTime, fadeTime);
    }
}
