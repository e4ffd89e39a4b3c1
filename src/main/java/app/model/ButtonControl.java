/*
 * Describes a push button control of a fixture. The packet constructor reads a size byte, peeks at
 * the flags and then jumps past the whole payload. toJson adds the flags to the superclass JSON.
 */
package app.model;

import app.util.BinaryReader;
import app.util.Log2;

import veldenia.ambi.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonControl extends FixtureControl {
    /**
     * Packet payload as for sliders: a length byte (low 6 bits), then the flags; the rest is
     * skipped.
     */
    public ButtonControl(BinaryReader in) {
        super(in);
        try {
            // Only the low 6 bits give the payload size, so at most 63 bytes follow; the top two
            // bits are dropped.
            int size = in.readByte() & 0x3f;
            // mark and reset bring the reader back to the start of the payload. skip(size) then
            // passes exactly size bytes, however many readFlags consumed.
            in.mark(0);
            flags = in.readFlags();
            // Bits 4 to 6 of the flags give the group: flags 0x35 gives 3.
            group = (flags >> 4) & 0x7;
            in.reset();
            in.skip(size);
        } catch (IOException e) {
            // A short or failing read is only logged; the control keeps whatever the superclass
            // and the completed reads set.
            Log2.error(getClass().getSimpleName() + " from packet failed", e);
        }
    }

    public ButtonControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeButton;
    }

    @Override
    public String getKey() {
        return "control_button";
    }

    @Override
    public String getTypeName() {
        return "button";
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control};
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            // Only the flags are added; the group is derived from them in the packet constructor.
            json.put("flags", flags);
        } catch (JSONException e) {
            Log2.error("failed to export control " + this, e);
        }
        return json;
    }
}
