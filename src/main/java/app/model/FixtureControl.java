/*
 * Describes one control of a fixture: a field of bitLength bits at bitOffset inside a
 * ControlGroup's data, plus a name, unit, format and flags. fromJson picks the subclass from the
 * JSON "type" string, falls back to UnknownControl, and sets casa afterwards, which translation
 * lookups depend on. readBits and writeValue move raw values in and out of a ControlGroup, and
 * toNormalized and toRaw map them to a fraction of getMaxValue. format, getUnit and getTitle build
 * display text through translations keyed by the name or by the subclass's getKey. Subclasses
 * override getKey, getTypeName, getControlType, getLayout and similar hooks.
 */
package app.model;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.BinaryReader;
import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FixtureControl
{
    public Casa casa;
    /**
     * The unit text before any '{', used as the translation key in getUnit.
     */
    public String unitKey;
    /**
     * Neither constructor here sets it, so it stays 0 until assigned elsewhere.
     */
    public int bitOffset;
    public int bitLength;
    public int defaultValue;
    public String unit;
    public String format;
    public String dataName;
    public String name;
    public Fixture translations;
    public int group;
    public int flags;

    public static FixtureControl fromJson(Casa casa, JSONObject json)
    {
        FixtureControl control;
        // A missing type yields null, which falls through to the unknown-control branch below.
        String cType = json.optString("type", null);

        if ("dimmer".equals(cType))
        {
            control = new DimmerControl(json);
        }
        else if ("rgb".equals(cType))
        {
            control = new RgbControl(json);
        }
        else if ("xy".equals(cType))
        {
            control = new XyAttribute(json);
        }
        else if ("vertical".equals(cType))
        {
            control = new VerticalControl(json);
        }
        else if ("white".equals(cType))
        {
            control = new WhiteControl(json);
        }
        else if ("temperature".equals(cType))
        {
            control = new TemperatureControl(json);
        }
        else if ("colorsource".equals(cType))
        {
            control = new ColorSourceControl(json);
        }
        else if ("ambienttemperature".equals(cType))
        {
            control = new AmbientTemperatureControl(json);
        }
        else if ("battery".equals(cType))
        {
            control = new BatteryInfo(json);
        }
        else if ("ballastfailure".equals(cType))
        {
            control = new BallastParameter(json);
        }
        else if ("overheat".equals(cType))
        {
            control = new OverheatControl(json);
        }
        else if ("sensor".equals(cType))
        {
            control = new SensorParameter(json);
        }
        else if ("sensorgroup".equals(cType))
        {
            control = new SensorGroupControl(json);
        }
        else if ("sensorgroupvalue".equals(cType))
        {
            control = new SensorGroupValueControl(json);
        }
        else if ("slider".equals(cType))
        {
            control = new RangeParameter(json);
        }
        else if ("onoff".equals(cType))
        {
            control = new OnOffControl(json);
        }
        else if ("button".equals(cType))
        {
            control = new ButtonControl(json);
        }
        else if ("pushbutton".equals(cType))
        {
            control = new PushButtonControl(json);
        }
        else if ("whitecolorbalance".equals(cType))
        {
            control = new WhiteColorBalanceControl(json);
        }
        else if ("lux".equals(cType))
        {
            control = new LuxControl(json);
        }
        else if ("presence".equals(cType))
        {
            control = new PresenceControl(json);
        }
        else
        {
            Log2.warn("Unknown fixture control from json: type=" + cType);
            control = new UnknownControl(json);
        }
        // casa is set only after the subclass constructor returns, so constructors cannot use it
        // for translations.
        control.casa = casa;
        return control;
    }

    public FixtureControl(JSONObject json)
    {
        dataName = json.optString("dataname", null);
        name = json.optString("name", null);
        // optInt gives 0 for a missing length. Lengths are capped at 64, the width of the long
        // used by readBits and getMaxValue.
        bitLength = json.optInt("length");
        if (bitLength > 64)
        {
            bitLength = 64;
        }
        defaultValue = json.optInt("default");
        parseUnit(json.optString("unit"));
        flags = json.optInt("flags");
        // Bits 4 to 6 of flags: flags 0x35 gives group 3.
        group = (flags >> 4) & 0x7;
    }

    /**
     * Reads the name, length and default byte in that order. On an IOException the fields read so
     * far keep their values and the rest keep Java defaults; unit and flags are never set here.
     */
    public FixtureControl(BinaryReader reader)
    {
        try
        {
            name = reader.readString();
            bitLength = reader.readByte();
            if (bitLength > 64)
            {
                bitLength = 64;
            }
            defaultValue = reader.readByte();
        }
        catch (IOException ex)
        {
            Log2.error("FixtureControl from packet failed", ex);
        }
    }

    /**
     * Splits a unit such as "lx{.1}" into unitKey "lx" and format "{.1}". Without a brace the
     * whole text is the key, and a null unit gives a null key.
     */
    public final void parseUnit(String unit)
    {
        this.unit = unit;

        // parse out the format modifier if present
        int fmtIndex = unit != null ? unit.indexOf('{') : -1;
        if (fmtIndex != -1)
        {
            format = this.unit.substring(fmtIndex);
            unitKey = this.unit.substring(0, fmtIndex);
        }
        else
        {
            unitKey = unit;
        }
    }

    // .1 = show the value with 1 decimal
    // *5 = multiply value by 5
    public static final Pattern FORMAT_PATTERN = Pattern.compile("\\{" + // {
            "(?:(?:\\.(\\d))|[;:,\\s]|(?:\\*([\\d\\.]+)))+" + // 1:.1 2:*5
            "(?:[;:,\\s].*)?" + // optional separator with descripton
            "\\}?"); // }
    /**
     * Matches the first "{...}" section anywhere in the text: group 1 is the single digit after
     * '.', group 2 the number after '*'. "{.2}" sets decimals to 2 and "{*0.5}" sets the
     * multiplier to 0.5, while "{;}" matches, sets neither and still returns true. decimals must
     * not be null; multiplier may be.
     */
    public static boolean parseFormat(String format, int[] decimals, double[] multiplier)
    {
        if (!UiUtils.hasText(format))
        {
            return false;
        }

        Matcher m = FORMAT_PATTERN.matcher(format);
        if (!m.find())
        {
            return false;
        }

        String dec = m.group(1);
        String mul = m.group(2);
        if (dec != null && decimals.length > 0)
        {
            // .1
            decimals[0] = Integer.parseInt(dec);
        }
        // The pattern accepts any run of digits and dots after '*', so text such as "*1.2.3" makes
        // parseDouble throw.
        if (mul != null && multiplier != null && multiplier.length > 0)
        {
            // *2
            multiplier[0] = Double.parseDouble(mul);
        }
        return true;
    }

    /**
     * A format given in the unit string wins over the translated "<baseKey>_format" entry.
     */
    public String getFormat()
    {
        String fmt = format;
        if (fmt != null)
        {
            return fmt;
        }
        fmt = findString("_format");
        return fmt;
    }

    /**
     * Order of lookup: the translated "<baseKey>_unit", then unitKey resolved through the
     * translations, then an empty string.
     */
    public String getUnit()
    {
        String rv = findString("_unit");
        if (rv != null)
        {
            return rv;
        }
        if (unitKey != null)
        {
            return getTranslations().resolve(unitKey);
        }
        return "";
    }

    public String getSubtitle()
    {
        return "";
    }

    public long getMaxValue()
    {
        // All ones over bitLength bits: 8 bits give 255, 0 bits give 0.
        return (1L << bitLength) - 1;
    }

    public final String findString(String fragment)
    {
        String key = getBaseKey() + fragment;
        String rv = getTranslations().resolve(key);
        // If resolve hands back the very key object, no translation exists, and that is reported
        // as null.
        return rv == key ? null : rv;
    }

    public int getSelector()
    {
        return -1;
    }

    public ControlType getControlType()
    {
        return ControlType.FixtureControlTypeDimmer;
    }

    public int[] getLayout()
    {
        return new int[] { R.layout.device_control };
    }

    /**
     * Returns 0 for a null source or for a field lying outside source.byteLength*8 bits. Only the
     * first two words are read, and they are shifted on a local copy, so the source stays
     * unchanged. For offset 12 and length 4 it returns bits 12 to 15.
     */
    public long readBits(ControlGroup source)
    {
        long rv = 0;
        if (source == null)
        {
            return rv;
        }

        int offset = bitOffset;
        int bitCount = bitLength;
        if (offset < 0 || offset + bitCount > source.byteLength * 8 || bitCount > 64)
        {
            return rv;
        }

        // In Java a shift by 64 acts as a shift by 0, so the full-width case needs an explicit -1
        // mask.
        long mask = bitCount < 64 ? ~(-1L << bitCount) : -1;
        long[] words = { source.words[0], source.words[1] };
        ControlGroup.shiftRight(offset, words);
        rv = words[0] & mask;
        return rv;
    }

    public String getTitle()
    {
        // Uses an explicit name first, else the translated label from getKey.
        return name != null && !name.isEmpty() ? name : getLabel();
    }

    public String getBaseKey()
    {
        // Prefix for the "_unit" and "_format" lookups: the name when set, else the subclass key.
        return name != null && !name.isEmpty() ? name : getKey();
    }

    public String getKey()
    {
        return "";
    }

    public String getLabel()
    {
        return lookup(getKey(), 0);
    }

    public Fixture getTranslations()
    {
        // Created lazily as an empty Fixture, so findString and getUnit always have something to
        // resolve against; casa must already be set.
        if (translations == null)
        {
            translations = new Fixture(casa, 0);
        }
        return translations;
    }

    /**
     * Fallback order: fixture translations, then the string resource fallbackKey when positive and
     * non-empty, then app-wide translation, then the key itself. Unlike getTranslations, this does
     * not create translations when they are absent.
     */
    public String lookup(String key, int fallbackKey)
    {
        if (translations != null)
        {
            String s = translations.resolve(key);
            if (s != key && UiUtils.hasText(s))
            {
                return s;
            }
        }

        if (fallbackKey > 0 && UiUtils.hasText(UiUtils.getString(casa, fallbackKey)))
        {
            return UiUtils.getString(casa, fallbackKey);
        }

        String resolved = UiUtils.translate(casa, key, null);
        if (UiUtils.hasText(resolved))
        {
            return resolved;
        }

        return key;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            // The subclass's getTypeName supplies the "type" key that fromJson reads back.
            json.put("type", getTypeName());

            if (name != null)
            {
                json.put("name", name);
            }
            if (dataName != null)
            {
                json.put("dataname", dataName);
            }
            json.put("length", bitLength);
            json.put("default", defaultValue);
            json.put("readonly", isReadOnly());

            if (unit != null)
            {
                json.put("unit", unit);
            }
            return json;
        }
        catch (JSONException e)
        {
            Log2.error("failed to export control " + this, e);
        }

        return json;
    }

    public String getAlias()
    {
        return null;
    }

    public int toRaw(float val)
    {
        // Scales the clamped fraction to the raw range and truncates: 0.5 on 8 bits gives
        // (int)127.5 = 127.
        return (int)(UiUtils.clamp(val) * getMaxValue());
    }

    public float toNormalized(long rawValue)
    {
        long maxValue = getMaxValue();
        // A zero-bit control has a maximum of 0; returning 0 avoids dividing by it.
        if (maxValue == 0)
        {
            return 0;
        }

        return UiUtils.clamp((float)rawValue / (float)maxValue);
    }

    public void writeValue(long val, ControlGroup data)
    {
        if (data == null)
        {
            return;
        }

        data.writeBits(bitOffset, bitLength, val);
    }

    /**
     * precision applies unless the format carries its own decimal digit, and a nonzero multiplier
     * scales the value first. A space goes before the unit except for "%" or a unit starting with
     * whitespace: 21.37 with "{.1}" and "°C" gives "21.4 °C", and 50 with "%" gives "50%".
     * String.format uses the default locale here, so the decimal separator can vary.
     */
    public String format(double val, int precision, String unit)
    {
        int[] decimals = { precision };
        double[] mul = { 0 };
        if (parseFormat(getFormat(), decimals, mul) && mul[0] != 0)
        {
            val *= mul[0];
        }
        String fmt = "%." + decimals[0] + 'f';
        if (unit != null && !unit.isEmpty())
        {
            if (!unit.equals("%") && !Character.isWhitespace(unit.charAt(0)))
            {
                fmt += ' ';
            }
            fmt += "%s";
            return String.format(fmt, val, unit);
        }
        else
        {
            return String.format(fmt, val);
        }
    }

    /**
     * The String.format pattern for a value: as many decimals as the format asks, else none.
     */
    public String getValueFormat()
    {
        int[] decimals = { 0 };
        // Only the decimals are read; any multiplier in the format is ignored here.
        parseFormat(getFormat(), decimals, null);
        return "%." + decimals[0] + "f";
    }

    /**
     * Number of steps of the value's range; the raw range for a plain control.
     */
    public int getSteps()
    {
        // Capped to int range: a 32-bit control's 4294967295 becomes Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, getMaxValue());
    }

    public int getGroup()
    {
        return group;
    }

    public String getDisplayId()
    {
        // Falls back to a built id such as "vertical:8:8#2", formatted with Locale.US so the
        // digits do not depend on the device locale.
        return UiUtils.hasText(dataName) ? dataName : UiUtils.hasText(name) ? name
                : String.format(Locale.US, "%s:%d:%d#%d", getTypeName(), bitOffset, bitLength, getGroup());
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public boolean isRangeType()
    {
        // Relies on ControlType's ordinal order: the constants at ordinals 15 to 18 count as range
        // types.
        switch (getControlType().ordinal())
        {
        case 15:
        case 16:
        case 17:
        case 18:
            return true;
        default:
            return false;
        }
    }

    public String getTypeName()
    {
        // Placeholder type name for controls whose subclass does not override it.
        return "???";
    }
}
