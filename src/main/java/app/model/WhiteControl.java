/*
 * A white fixture control shown with the slider layout; it adds no parsing or fields to
 * FixtureControl, only its key, type name and control type.
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class WhiteControl extends FixtureControl {
    @Override
    public String getKey() {
        return "control_white";
    }

    @Override
    public String getTypeName() {
        return "white";
    }

    public WhiteControl(BinaryReader in) {
        super(in);
    }
    public WhiteControl(JSONObject json) {
        super(json);
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control_slider};
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeWhite;
    }
}
