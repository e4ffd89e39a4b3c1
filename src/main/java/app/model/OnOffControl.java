/*
 * An on/off control that reuses the button control's binary and JSON reading and changes only its
 * type, key and type name.
 */
package app.model;

import app.util.BinaryReader;

import org.json.JSONObject;

/**
 * Read and stored as a button control; only its type and names differ.
 */
public class OnOffControl extends ButtonControl {
    public OnOffControl(BinaryReader in) {
        super(in);
    }

    public OnOffControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeOnOff;
    }

    @Override
    public String getKey() {
        return "control_onOff";
    }

    @Override
    public String getTypeName() {
        return "onoff";
    }
}
