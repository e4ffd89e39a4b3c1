/*
 * Describes a fixture's battery reading as a read-only control. Both constructors leave parsing to
 * FixtureControl. The class only supplies the battery control type, its fixed key and type name,
 * and the device_control layout.
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class BatteryInfo extends FixtureControl {
    public BatteryInfo(BinaryReader in) {
        super(in);
    }

    public BatteryInfo(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeBattery;
    }

    @Override
    public String getKey() {
        return "control_battery";
    }

    @Override
    public String getTypeName() {
        return "battery";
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
