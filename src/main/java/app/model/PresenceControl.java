/*
 * A read-only presence control built from binary or JSON data and drawn with the generic device
 * control layout; its readings map to PresenceStatus.
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class PresenceControl extends FixtureControl {
    public PresenceControl(BinaryReader in) {
        super(in);
    }

    public PresenceControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypePresence;
    }

    @Override
    public String getKey() {
        return "control_presence";
    }

    @Override
    public String getTypeName() {
        return "presence";
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control};
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
