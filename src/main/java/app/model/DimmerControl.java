/*
 * Describes a dimmer fixture control with a single slider layout, reading its data through the
 * FixtureControl constructors and building a label from translations.
 */
package app.model;

import veldenia.ambi.R;

import app.util.BinaryReader;

import org.json.JSONObject;

public class DimmerControl extends FixtureControl {
    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control_slider};
    }

    @Override
    public String getKey( ) {
        return "control_dimmer";
    }

    @Override
    public String getTypeName() {
        return "dimmer";
    }

    public DimmerControl(BinaryReader binaryReader) {
        super( binaryReader);
    }

    public DimmerControl(JSONObject jSONObject) {
        super( jSONObject);
    }

    /**
     * Tries a per-group key made of the prefix followed by group. The translation is used only if
     * it is non-null, not the key object itself and no longer starts with the prefix. Otherwise
     * the generic control_dimmer label is looked up.
     */
    @Override
    public String getLabel() {
        String key = "$control_dimmer" + this.group;
        String translated = getTranslations().translate(key);
        if (translated != null && translated != key && !translated.startsWith("$control_dimmer")) {
            return translated;
        }
        return lookup("control_dimmer", R.string.control_dimmer);
    }

}
