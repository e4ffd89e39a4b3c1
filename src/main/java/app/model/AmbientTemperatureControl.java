/*
 * Describes a fixture's ambient temperature reading as a read-only control. It is built from a
 * packet or from JSON entirely by the FixtureControl constructors. It adds only its control type,
 * its fixed key and type name, and the single device_control layout.
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class AmbientTemperatureControl extends FixtureControl {
    public AmbientTemperatureControl(BinaryReader in) {
        super(in);
    }

    public AmbientTemperatureControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeAmbientTemperature;
    }

    @Override
    public String getKey() {
        return "control_ambientTemperature";
    }

    @Override
    public String getTypeName() {
        return "ambienttemperature";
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
