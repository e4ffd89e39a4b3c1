/*
 * A push-button control that reads and stores like a button control and differs only in its type,
 * its key "control_pushButton" and its type name.
 */
package app.model;

import app.util.BinaryReader;

import org.json.JSONObject;

/**
 * Read and stored as a button control; only its type and names differ.
 */
public class PushButtonControl extends ButtonControl {
    public PushButtonControl(BinaryReader in) {
        super(in);
    }

    public PushButtonControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypePushButton;
    }

    @Override
    public String getKey() {
        return "control_pushButton";
    }

    @Override
    public String getTypeName() {
        return "pushbutton";
    }
}
