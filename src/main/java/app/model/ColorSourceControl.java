/*
 * Describes the control that selects a fixture's colour source. Parsing is left to FixtureControl,
 * and the class adds its type, key, type name and layout. Unlike the temperature and battery
 * controls it does not override isReadOnly.
 */
package app.model;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class ColorSourceControl extends FixtureControl {
    public ColorSourceControl(BinaryReader in) {
        super(in);
    }

    public ColorSourceControl(JSONObject json) {
        super(json);
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeColorSource;
    }

    @Override
    public String getKey() {
        return "control_colorSource";
    }

    @Override
    public String getTypeName() {
        return "colorsource";
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control};
    }
}
