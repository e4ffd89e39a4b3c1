/*
 * A fixture control of JSON type "vertical" that keeps the base bit-field handling and supplies
 * only its translation key, type name, slider layout and control type.
 */
package app.model;

import veldenia.ambi.R;

import app.util.BinaryReader;

import org.json.JSONObject;

public class VerticalControl extends FixtureControl
{
    public VerticalControl(JSONObject json)
    {
        super(json);
    }

    public VerticalControl(BinaryReader reader)
    {
        super(reader);
    }

    @Override
    public String getKey()
    {
        // Serves as the label key and, when no name is set, as the prefix for the "_unit" and
        // "_format" lookups.
        return "control_vertical";
    }

    @Override
    public String getTypeName()
    {
        return "vertical";
    }

    @Override
    public int[] getLayout()
    {
        return new int[] { R.layout.device_control_slider };
    }

    @Override
    public ControlType getControlType()
    {
        return ControlType.FixtureControlTypeVertical;
    }
}
