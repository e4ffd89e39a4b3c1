/*
 * A read-only overheat indicator built from binary or JSON data, shown with the generic device
 * control layout and keyed as "control_overheat".
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class OverheatControl extends FixtureControl {
    public OverheatControl(BinaryReader in) {
        super(in);
    }

    public OverheatControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeOverheatIndicator;
    }

    @Override
    public String getKey() {
        return "control_overheat";
    }

    @Override
    public String getTypeName() {
        return "overheat";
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
