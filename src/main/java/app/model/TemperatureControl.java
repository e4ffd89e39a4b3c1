/*
 * A colour-temperature fixture control with a kelvin range, read from JSON or a binary stream and
 * shown as a slider. toPercent and fromPercent map between kelvin and the slider scale given by
 * getMaxValue, and encodeKelvin packs a kelvin value into one byte.
 */
package app.model;

import veldenia.ambi.R;

import app.util.BinaryReader;
import app.util.Log2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureControl extends FixtureControl {
    public int minKelvin;
    public int maxKelvin;

    public TemperatureControl(JSONObject jsonObject) {
        super(jsonObject);
        this.minKelvin = jsonObject.optInt("min");
        this.maxKelvin = jsonObject.optInt("max");
    }

    public TemperatureControl(BinaryReader binaryReader) throws IOException {
        super(binaryReader);
        this.minKelvin = binaryReader.readInt();
        this.maxKelvin = binaryReader.readInt();
        // The binary form falls back to 2000 K and 6500 K when a bound reads as 0; the JSON
        // constructor keeps the 0.
        if (this.minKelvin == 0)
            this.minKelvin = 2000;
        if (this.maxKelvin == 0)
            this.maxKelvin = 6500;
    }

    // Clamps to 16000 K, halves the part above 8950 K and keeps the result in 50 K steps as one byte.
    public static int encodeKelvin(int kelvin) {
        int kelvin2 = Math.min(16000, kelvin);
        // For 6500 K the upper part is 0, and 6500/50 gives 130. For 16000 K, 7050/2 = 3525 is
        // taken off, leaving 12475, and 249.5 rounds to 250.
        return (int) (Math.round((double) (kelvin2 - Math.max(0, (kelvin2 - 9000) + 50) / 2) / 50.0d) & 0xffL);
    }

    public int fromPercent(int percent) {
        // Scales the percent by getMaxValue across the range. With a maximum of 100 and a range of
        // 2000 to 6500, 50 gives 4250.
        return this.maxKelvin == this.minKelvin ? this.minKelvin : (int) ((((double) percent) / ((double) getMaxValue())) * ((double) (this.maxKelvin - this.minKelvin)) + this.minKelvin);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeColorTemperature;
    }

    @Override
    public String getKey() {
        return "control_temperature";
    }

    @Override
    public int[] getLayout() {
        return new int[]{R.layout.device_control_slider};
    }

    @Override
    public String getTypeName() {
        return "temperature";
    }

    @Override
    public JSONObject toJson() {
        JSONObject jSONObject = super.toJson();
        try {
            jSONObject.put("min", this.minKelvin);
            jSONObject.put("max", this.maxKelvin);
        } catch (JSONException e) {
            Log2.error("failed export " + this, e);
        }
        return jSONObject;
    }

    public int toPercent(int kelvin) {
        int clamped;
        if (this.maxKelvin == this.minKelvin) {
            return 0;
        }
        if (kelvin < this.minKelvin) {
            clamped = this.minKelvin;
        } else if (kelvin <= this.maxKelvin) {
            clamped = kelvin;
        } else {
            clamped = this.maxKelvin;
        }
        // Input is clamped to the range first, and the product is taken in long to avoid int
        // overflow. With the same numbers, 4250 K gives 100 * 2250 / 4500 = 50.
        return (int) (((((long) getMaxValue()) * ((long) (clamped - this.minKelvin))) / ((long) (this.maxKelvin - this.minKelvin))));
    }
}
