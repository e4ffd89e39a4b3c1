/*
 * An xy color fixture control that packs two fractions into one value, each taking half of
 * bitLength, and unpacks them again.
 */
package app.model;

import android.graphics.PointF;

import app.util.BinaryReader;

import veldenia.ambi.R;

import org.json.JSONObject;

public class XyAttribute extends FixtureControl {
    public static final int flagsDefault = 0;

    /**
     * With bitLength 16, scale is 255: x 0.5 rounds to 128, y 1.0 to 255, giving 128 << 8 | 255 =
     * 33023; decodeXy maps that back to about 0.502 and 1.0.
     */
    public int encodeXy(float x, float y) {
        int hdr = bitLength / 2;
        int scale = (1 << hdr) - 1;
        int vx = Math.round(x * scale) & scale;
        int vy = Math.round(y * scale) & scale;
        return vx << hdr | vy;
    }

    public PointF decodeXy(int xy) {
        int hdr = bitLength / 2;
        int scale = (1 << hdr) - 1;
        PointF ret = new PointF();
        ret.x = (xy >> hdr & scale) / (float)scale;
        ret.y = (xy & scale) / (float)scale;
        return ret;
    }

    @Override
    public String getKey() {
        return "control_rgb";
    }

    @Override
    public String getTypeName() {
        return "xy";
    }

    public XyAttribute(BinaryReader in) {
        super(in);
    }
    public XyAttribute(JSONObject json) {
        super(json);
    }

    @Override
    public int[] getLayout() {
        return new int[] {R.layout.device_control_slider, R.layout.device_control_slider, R.layout.device_control_color_xy};
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FixtureControlTypeXY;
    }
}
