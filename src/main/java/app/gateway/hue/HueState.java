/*
 * Converts a light's state between the bridge's JSON and the app's fixture controls.
 * toControlGroup and fromControlGroup map to and from a fixture state, toCommand builds the body
 * sent to the bridge, and toJson adds the read-only fields. Brightness maps linearly to a 0-1
 * dimming level over 254 steps.
 */
package app.gateway.hue;

import android.graphics.PointF;

import app.model.ColorSource;
import app.model.ControlGroup;
import app.model.Fixture;
import app.model.FixtureControl;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of one Hue light in the bridge's terms: bri 0-254, ct in mired, xy, hue 0-65535 and
 * sat 0-254.
 */
public class HueState {
    public enum ColorMode {
        /**
         * None stands for no colour mode or an unrecognised one; toCommand then sends no colour.
         */
        None, Ct, Xy, Hs
    }

    public boolean on;
    public boolean reachable;
    public int brightness;
    public int colorTemp;
    public ColorMode colorMode = ColorMode.None;
    public float x;
    public float y;
    public int hue;
    public int saturation;

    public static ColorMode parseColorMode(String mode) {
        if ("ct".equals(mode)) {
            return ColorMode.Ct;
        }
        if ("xy".equals(mode)) {
            return ColorMode.Xy;
        }
        if ("hs".equals(mode)) {
            return ColorMode.Hs;
        }
        // Unknown strings and null fall through to None.
        return ColorMode.None;
    }

    /**
     * The same light state in the fixture's controls: brightness on the dimmers, ct or xy on the
     * colour controls. A hue/sat colour keeps the fixture's default colour.
     */
    public ControlGroup toControlGroup(Fixture f) {
        // Starts from the fixture's default, so controls the light's state does not cover keep
        // their default values.
        ControlGroup state = f.getDefaultState();
        if (colorMode == ColorMode.Xy) {
            state = f.applyXy(x, y, state);
        } else if (colorMode == ColorMode.Ct && colorTemp > 0 && f.switchControl != null) {
            // Mired to kelvin: ct 250 gives 1000000 / 250 = 4000.
            f.switchControl.writeValue(f.switchControl.toPercent(1000000 / colorTemp), state);
            if (f.colorSource != null) {
                f.colorSource.writeValue(ColorSource.FixtureColorSourceTemperature.ordinal(), state);
            }
        }
        // On with bri 127 dims to 0.5; off dims to 0 whatever bri holds.
        return f.applyDimming(state, on ? brightness / 254.0f : 0.0f);
    }

    /**
     * Reads a fixture state back: the mean dimmer level gives on and bri, the xy control (when
     * the colour source is xy or there is no source) gives xy, the temperature control ct.
     */
    public static HueState fromControlGroup(ControlGroup state, Fixture f) {
        HueState s = new HueState();
        List<FixtureControl> dimmers = f.getDimmerControls();
        float level = 0.0f;
        for (FixtureControl c : dimmers) {
            level += c.toNormalized(c.readBits(state));
        }
        // Dimmers at 0.25 and 0.75 average 0.5; a fixture with no dimmers counts as fully on.
        level = dimmers.isEmpty() ? 1.0f : level / dimmers.size();
        s.on = level > 0.0f;
        // At least 1 even when off: a level of 0.5 gives round(127.0) = 127, and a level of 0
        // gives 1.
        s.brightness = Math.max(1, Math.round(level * 254.0f));
        // -1 marks a fixture without a colour source control.
        long source = f.colorSource != null ? f.colorSource.readBits(state) : -1;
        if (f.colorXy != null && (source < 0 || source == 2)) {
            PointF p = f.colorXy.decodeXy((int) f.colorXy.readBits(state));
            s.colorMode = ColorMode.Xy;
            s.x = p.x;
            s.y = p.y;
        } else if (f.switchControl != null) {
            int kelvin = f.switchControl.fromPercent((int) f.switchControl.readBits(state));
            if (kelvin > 0) {
                s.colorMode = ColorMode.Ct;
                // Integer division truncates, so 3000 K gives ct 333; a kelvin of 0 or less leaves
                // the mode at None.
                s.colorTemp = 1000000 / kelvin;
            }
        }
        return s;
    }

    /**
     * The body of a PUT to the light's state resource.
     */
    public JSONObject toCommand() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("on", on);
        if (on) {
            json.put("bri", brightness);
        }
        // Only the fields of the current mode are sent, so None sends only on and bri.
        if (colorMode == ColorMode.Xy) {
            JSONArray xy = new JSONArray();
            xy.put((double) x);
            xy.put((double) y);
            json.put("xy", xy);
        } else if (colorMode == ColorMode.Ct) {
            json.put("ct", colorTemp);
        } else if (colorMode == ColorMode.Hs) {
            json.put("hue", hue);
            json.put("sat", saturation);
        }
        return json;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = toCommand();
        json.put("reachable", reachable);
        // The lower-case mode name, such as "ct", is what parseColorMode reads back.
        json.put("colormode", colorMode.name().toLowerCase());
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HueState)) {
            return false;
        }
        HueState s = (HueState) o;
        return on == s.on && reachable == s.reachable && brightness == s.brightness && colorTemp == s.colorTemp
                && colorMode == s.colorMode && x == s.x && y == s.y && hue == s.hue && saturation == s.saturation;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal states get the same hash.
        return Objects.hash(on, reachable, brightness, colorTemp, colorMode, x, y, hue, saturation);
    }

    @Override
    public String toString() {
        return "HueState(on=" + on + ", bri=" + brightness + ", mode=" + colorMode + ", ct=" + colorTemp
                + ", xy=" + x + "," + y + ", reachable=" + reachable + ")";
    }
}
