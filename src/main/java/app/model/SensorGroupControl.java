/*
 * A read-only fixture control of type sensor group, with a fixed key, a fixed type name and the
 * generic device control layout. Both constructors only pass the packet or JSON on to
 * FixtureControl.
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

/**
 * Selects which sensor the following value control reports: its value is a 1-based index into the
 * sensor controls between it and the value control (Unit setStateFromAir).
 */
public class SensorGroupControl extends FixtureControl {
    public SensorGroupControl(BinaryReader in) {
        super(in);
    }

    public SensorGroupControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeSensorGroup;
    }

    @Override
    public String getKey() {
        return "control_sensorGroup";
    }

    @Override
    public String getTypeName() {
        return "sensorgroup";
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control};
    }

    /**
     * Always read-only, and SensorGroupValueControl inherits this.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }
}
