/*
 * A fixture control of unknown type. It builds from a packet or JSON like any fixture control,
 * uses the generic device control layout, and names itself ??? with the key control_unknown.
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class UnknownControl extends FixtureControl {
    public UnknownControl(BinaryReader in) {
        super(in);
    }

    public UnknownControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeUnknown;
    }

    @Override
    public String getKey() {
        return "control_unknown";
    }

    @Override
    public String getTypeName() {
        return "???";
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control};
    }
}
