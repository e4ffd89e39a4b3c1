/*
 * Describes an RGB fixture control with two sliders and a colour rectangle, and packs colours into
 * integers of bitLength bits.
 */
package app.model;

import android.graphics.Color;

import veldenia.ambi.R;

import app.util.BinaryReader;
import app.util.UiUtils;
import app.util.Utils;

import org.json.JSONObject;

public class RgbControl extends FixtureControl {
	@Override
	public String getKey() {
		return "control_rgb";
	}

	@Override
	public String getTypeName() {
		return "rgb";
	}

	@Override
	public ControlType getControlType() {
		return ControlType.FixtureControlTypeRGB;
	}

	@Override
	public int[] getLayout() {
		return new int[] {R.layout.device_control_slider, R.layout.device_control_slider, R.layout.device_control_color_rectangle};
	}

	public RgbControl(BinaryReader binaryReader) {
		super( binaryReader);
	}

	public RgbControl(JSONObject jSONObject) {
		super(jSONObject);
	}

	/**
	 * Example: for a value the clamp leaves unchanged, 0.5 scales to 127.5 and rounds to 128.
	 */
	public static int toChannelByte(float v) {
		return Math.round(UiUtils.clamp(v) * 255f) & 0xFF;
	}

	/**
	 * Packs hue into the top part and saturation into the rest, dropping brightness; greys get hue
	 * 180. With bitLength 18, hue takes 10 bits and saturation 8, so pure blue (hue 240,
	 * saturation 1) gives 682 shifted left by 8, or'd with 255.
	 */
	public int encodeColor(int colorRGB) {
		float[] hsv = new float[3];
		Color.colorToHSV(colorRGB, hsv);
		if (hsv[0] == 0f && hsv[1] == 0f) {
			hsv[0] = 180f;
		}
		int mask1 = (this.bitLength*10/18);
		int mask1b = ((1<<mask1)-1);
		int highmask = (1 << (this.bitLength-mask1))-1;
		int hh = ((int)Math.round((hsv[0]/360f)*mask1b) & mask1b) << (this.bitLength-mask1);
		int hl = ((int)Math.round((hsv[1])*highmask) & highmask);
		int h = hh | hl;
		return h;
	}

	/**
	 * Cuts the colour into three fields of bitLength/3 bits, starting from the bottom, and scales
	 * each to a byte. The lowest field goes to bits 16–23, the next to 8–15 and the highest to
	 * 0–7, with white at 24–31. Example: with bitLength 24 and white 0, colour 0xFF gives
	 * 0x00FF0000.
	 */
	public int encodeWithWhite(int color, float white) {
		int bits = this.bitLength / 3;
		int mask = ((1 << bits) - 1);
		int channelGreen = color >> bits;
		int channelBlue = channelGreen >> bits;
		int out = (toChannelByte(white) << 24) | (toChannelByte((float)(color & mask) / mask) << 16)
						| (toChannelByte((float)(channelGreen & mask) / mask) << 8) | (toChannelByte((float)(channelBlue & mask) / mask));
		return out;
	}
}
