/*
 * Describes one fixture parameter and converts it to and from JSON. fromJson gives every field a
 * fallback, so a partial or null object still yields a usable parameter; toJson writes the enums
 * as ordinals and leaves out null strings and options.
 */
package app.model;

import app.util.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration parameter of a fixture: id is its number on the device, tag the key of the
 * units' stored values (UnitParameter), direction whether it is read from or written to the
 * device, and options the labelled values it can take.
 */
public class Parameter {
    public final Fixture fixture;
    public int id;
    public int tag;
    public String name;
    public String defaultValue;
    public ParameterDirection direction = ParameterDirection.ParameterDirectionRead;
    public ParameterValueType valueType = ParameterValueType.ParameterValueTypeInteger;
    public String style;
    public int length;
    public JSONArray options;

    public Parameter(Fixture fixture) {
        this.fixture = fixture;
    }

    /**
     * A missing tag is the id; unknown direction and value type codes read as the first value.
     */
    public static Parameter fromJson(JSONObject json, Fixture fixture) {
        Parameter p = new Parameter(fixture);
        if (json == null) {
            // A null object gives id and tag 0, the read direction and the integer type.
            return p;
        }
        p.id = json.optInt("id");
        // Example: {"id": 7} gives tag 7, while {"id": 7, "tag": 3} keeps 3.
        p.tag = json.optInt("tag", p.id);
        p.name = json.optString("name", null);
        p.defaultValue = json.optString("default", null);
        int direction = json.optInt("direction");
        ParameterDirection[] directions = ParameterDirection.values();
        // A missing direction reads as 0, Read; an out-of-range code such as 5 or -1 also falls
        // back to Read.
        p.direction = direction >= 0 && direction < directions.length ? directions[direction] : directions[0];
        int valueType = json.optInt("valueType");
        // Same range check for the value type: 3 or more, or a negative code, gives Integer.
        p.valueType = valueType >= 0 && valueType < ParameterValueType.VALUES.length ? ParameterValueType.VALUES[valueType]
                : ParameterValueType.ParameterValueTypeInteger;
        p.style = json.optString("style", null);
        p.length = json.optInt("length");
        // The JSONArray is kept as the same instance, so toJson puts that very array back.
        p.options = json.optJSONArray("options");
        return p;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("tag", tag);
            if (name != null) {
                json.put("name", name);
            }
            if (defaultValue != null) {
                json.put("default", defaultValue);
            }
            // Ordinals tie the stored codes to the enum order, matching the index lookups in
            // fromJson.
            json.put("direction", direction.ordinal());
            json.put("valueType", valueType.ordinal());
            if (style != null) {
                json.put("style", style);
            }
            // length is always written, even when 0, unlike the optional strings.
            json.put("length", length);
            if (options != null) {
                json.put("options", options);
            }
        } catch (JSONException e) {
            // On a JSON error the fields put so far are still returned.
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    @Override
    public String toString() {
        return "Parameter(id=" + id + ", tag=" + tag + ", name=" + name + ")";
    }
}
