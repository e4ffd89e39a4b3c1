/*
 * A sensor group control with its own control type, key and type name. It inherits the read-only
 * flag and the device control layout of SensorGroupControl, and builds from a packet or JSON the
 * same way.
 */
package app.model;

import app.util.BinaryReader;

import org.json.JSONObject;

/**
 * The value of the sensor picked by the nearest sensor group control before it. The sensor
 * controls in between take this control's bit length (Fixture addControl).
 */
public class SensorGroupValueControl extends SensorGroupControl {
    public SensorGroupValueControl(BinaryReader in) {
        super(in);
    }

    public SensorGroupValueControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeSensorGroupValue;
    }

    @Override
    public String getKey() {
        return "control_sensorGroupValue";
    }

    @Override
    public String getTypeName() {
        return "sensorgroupvalue";
    }
}
