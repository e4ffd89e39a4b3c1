/*
 * Generic control whose decoded value is kept per unit rather than in the control. It adds a key
 * for that storage and a hidden flag that goes through JSON.
 */
package app.model;

import app.util.BinaryReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A control whose decoded value is kept per unit in Unit.parameterValues under key.
 */
public class CommonParameter extends FixtureControl {
    /**
     * Typed as Object, so any key type the per-unit map accepts can be used.
     */
    public Object key;
    public boolean hidden;

    public CommonParameter(BinaryReader in) {
        super(in);
    }

    public CommonParameter(JSONObject json) {
        super(json);
        // A missing "hidden" key reads as false; the packet constructor leaves it false.
        hidden = json.optBoolean("hidden");
    }

    /**
     * The raw field value as a number.
     */
    public double toValue(long bits) {
        // Returns the raw field unchanged; overriding classes can scale it. The conversion is
        // exact up to 2^53.
        return bits;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("hidden", hidden);
        } catch (JSONException e) {
            app.util.Log2.error("failed to export control " + this, e);
        }
        return json;
    }
}
