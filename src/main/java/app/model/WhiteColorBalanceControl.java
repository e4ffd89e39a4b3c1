/*
 * A white color balance fixture control shown with the slider layout; it keeps no fields of its
 * own.
 */
package app.model;

import app.util.BinaryReader;
import app.util.Log2;

import veldenia.ambi.R;

import java.io.IOException;

import org.json.JSONObject;

public class WhiteColorBalanceControl extends FixtureControl {
    @Override
    public String getKey() {
        return "control_whiteColorBalance";
    }

    @Override
    public String getTypeName() {
        return "whitecolorbalance";
    }

    public WhiteColorBalanceControl(BinaryReader in) {
        super(in);
        try {
            // The low six bits give the length of this control's remaining block, which is skipped
            // without being read.
            int size = in.readByte() & 0x3f;
            in.mark(0);
            in.reset();
            in.skip(size);   // skip remaining
        } catch (IOException e) {
            Log2.error("WhiteColorBalanceFixtureControl from packet failed", e);
        }
    }
    public WhiteColorBalanceControl(JSONObject json) {
        super(json);
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control_slider};
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeWhiteColorBalance;
    }
}
