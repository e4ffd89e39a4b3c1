/*
 * A read-only sensor parameter built from a packet or from JSON and written back to JSON. Both
 * constructors set key to the sensor code, which also serves as the selector and as part of the
 * control key, so a sensor with code 12 has the key sensor_12. toValue turns raw bits into the
 * number shown, according to the value type.
 */
package app.model;

import app.util.BinaryReader;
import app.util.Log2;

import veldenia.ambi.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sensor of a device, identified by its code. Its value is kept in Unit.parameterValues under
 * the code. Sensors listed before a sensor group value control share that control's bits.
 */
public class SensorParameter extends CommonParameter {
    public int code;
    public SensorValueType valueType = SensorValueType.SensorValueTypeInteger;
    public int minValue, maxValue;
    public boolean enabled = true;
    public boolean linked;

    /**
     * Packet payload as for sliders: a length byte (low 6 bits), then flags, code, value type,
     * minimum, maximum and unit; bytes beyond these are skipped.
     */
    public SensorParameter(BinaryReader in) {
        super(in);
        try {
            // The low six bits give a payload length of at most 63 bytes. mark and reset return to
            // just after this byte, so skip(size) ends at the end of the payload however many
            // fields were read.
            int size = in.readByte() & 0x3f;
            in.mark(0);
            flags = in.readFlags();
            // The code is read unsigned, from 0 to 255.
            code = in.readByte() & 0xff;
            valueType = valueTypeOf(in.readByte());
            minValue = in.readValue();
            maxValue = in.readValue();
            parseUnit(in.readString());
            in.reset();
            in.skip(size);
        } catch (IOException e) {
            Log2.error("SensorFixtureControl from packet failed", e);
        }
        // Set even when reading failed, using whatever code had been read by then.
        key = code;
    }

    public SensorParameter(JSONObject json) {
        super(json);
        code = json.optInt("code");
        // A missing valueType defaults to 1, which is integer.
        valueType = valueTypeOf(json.optInt("valueType", 1));
        minValue = json.optInt("min");
        maxValue = json.optInt("max");
        enabled = json.optBoolean("enabled", true);
        key = code;
    }

    public static SensorValueType valueTypeOf(int index) {
        // An index outside the enum, such as 5 or -1, falls back to integer instead of failing.
        return index >= 0 && index < SensorValueType.VALUES.length ? SensorValueType.VALUES[index] : SensorValueType.SensorValueTypeInteger;
    }

    /**
     * Float sensors of 32 bits carry an IEEE float; everything else is the raw number.
     */
    @Override
    public double toValue(long bits) {
        // A 32-bit float sensor reinterprets the bits, so 0x3F800000 reads as 1.0. Any other width
        // or type returns the bits as a plain number.
        if (valueType == SensorValueType.SensorValueTypeFloat && bitLength == 32) {
            return Float.intBitsToFloat((int) bits);
        }
        return bits;
    }

    @Override
    public int getSelector() {
        return code;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeSensor;
    }

    @Override
    public String getKey() {
        return "sensor_" + code;
    }

    @Override
    public String getTypeName() {
        return "sensor";
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control};
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("code", code);
            json.put("valueType", valueType.ordinal());
            json.put("min", minValue);
            json.put("max", maxValue);
            json.put("enabled", enabled);
        } catch (JSONException e) {
            Log2.error("failed to export control " + this, e);
        }
        return json;
    }
}
