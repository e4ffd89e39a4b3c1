/*
 * Describes a slider control of a fixture with integer bounds and float copies of them, read from
 * a binary packet or JSON. The float bounds set the display precision and the step count, and
 * toJson writes the integer bounds back.
 */
package app.model;

import app.util.BinaryReader;
import app.util.Log2;

import veldenia.ambi.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RangeParameter extends FixtureControl {
    public int min, max;

    public float minFloat, maxFloat;

    @Override
    public String getValueFormat() {
        // Default decimals follow the span: below 2 gives 3, below 25 gives 2, below 255 gives 1,
        // otherwise 0, so 0..10 gives "%.2f". The array goes to parseFormat with the unit format,
        // and value[0] as it stands afterwards builds the result.
        int[] value = new int[] {0};
        float delta = maxFloat - minFloat;
        if (delta < 2)
            value[0] = 3;
        else if (delta < 25)
            value[0] = 2;
        else if (delta < 255)
            value[0] = 1;
        parseFormat(getFormat(), value, null);
        return "%." + value[0] + "f";
    }

    /**
     * Whole-number bounds give one step per unit, e.g. 0..10 gives 10; fractional bounds give 0,
     * a stepless slider.
     */
    @Override
    public int getSteps() {
        return minFloat == min && maxFloat == max ? max - min : 0;
    }

    @Override
    public String getKey() {
        return "control_slider";
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("flags", flags);
            json.put("min", min);
            json.put("max", max);
        } catch (JSONException e) {
            Log2.error("failed to export details for control " + this, e);
        }
        return json;
    }

    @Override
    public String getTypeName() {
        return "slider";
    }

    public RangeParameter(BinaryReader in) {
        super(in);
        try {
            // The low six bits give the length of the rest of the block; reset and skip below move
            // exactly that many bytes past the mark, however many the reads consumed.
            int size = in.readByte() & 0x3f;
            in.mark(0);
            flags = in.readFlags();
            min = in.readValue();
            max = in.readValue();
            minFloat = min;
            maxFloat = max;
            parseUnit(in.readString());
            in.reset();
            in.skip(size);   // skip remaining
        } catch (IOException e) {
            Log2.error("SliderFixtureControl from packet failed", e);
        }
    }

    public RangeParameter(JSONObject json) {
        super(json);
        min = json.optInt("min");
        // A fractional bound is kept in minFloat and truncated for min, e.g. minf 0.5 gives min 0,
        // so getSteps then returns 0.
        if (json.has("minf")) {
            minFloat = (float) json.optDouble("minf");
            min = (int) minFloat;
        } else
            minFloat = min;
        max = json.optInt("max");
        if (json.has("maxf")) {
            maxFloat = (float) json.optDouble("maxf");
            max = (int) maxFloat;
        } else
            maxFloat = max;
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control_slider};
    }

    @Override
    public String getTitle() {
        return lookup(super.getTitle(), 0);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeSlider;
    }
}
