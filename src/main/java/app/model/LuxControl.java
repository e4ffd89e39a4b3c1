/*
 * A read-only lux control that can be built from binary or JSON data, shown with the generic
 * device control layout and known by the type name "lux".
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class LuxControl extends FixtureControl {
    public LuxControl(BinaryReader in) {
        super(in);
    }

    public LuxControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeLux;
    }

    @Override
    public String getKey() {
        return "control_lux";
    }

    @Override
    public String getTypeName() {
        return "lux";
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
