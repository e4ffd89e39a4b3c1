/*
 * Holds one device's control layout and metadata, and edits state bit fields through that layout.
 * importFromPacket and importFromJson each clear the controls and append the decoded ones through
 * addControl. Controls get back-to-back bit offsets, and readOnlyLength becomes the offset of the
 * first writable control. addControl also attaches unit and format strings from the strings table
 * and records role fields such as colorMixer, colorXy and the light list. Methods such as
 * applyColor, applyXy, applyDimming and portableState read a ControlGroup and write their changes
 * into a copy of it, and the default-state builders fill a new one from each control's default.
 * The controls, lightControls, appearances and profiles lists are each locked on their own monitor
 * and read through copies, while the visible and dimmer lists are cached until clearControls;
 * toJson and save write the data back out.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;

import app.util.BinaryReader;
import app.util.Log2;
import app.util.UiUtils;
import app.util.Utils;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comparable is implemented raw, so compareTo takes any Object and has to handle values that are
 * not fixtures itself.
 */
public class Fixture implements Comparable
{
    /**
     * Gives access to the domain (data directory, firmware version, shutdown flag, file writing)
     * and to the Android resources used for icons and localized strings.
     */
    public final Casa casa;
    /**
     * Every control in bit order, as appended by addControl; changes and copies happen while
     * holding this list's monitor.
     */
    public final List<FixtureControl> controls;
    public final List<Integer> appearances;
    public final List<Integer> profiles;
    /**
     * Raw gamut data handed to Utils.parseGamut when an xy color is decoded; it is saved only when
     * present.
     */
    public JSONArray gamut;
    public PresenceControl sensorSettings;
    public LuxControl remoteSettings;
    public final List<SceneButton> buttons;
    public final List<Parameter> parameters;
    public String mode;
    /**
     * Localization and metadata table: each key maps to an object of per-language texts, and
     * control base keys ('$' plus the lowercased key) also carry the "unit" and "format" entries
     * that addControl reads.
     */
    public JSONObject strings;
    /**
     * Controls of type ordinal 1, in arrival order; addControl sets each one's group field to its
     * index here.
     */
    public final List<FixtureControl> lightControls;
    /**
     * Lazily built by getVisibleControls and cleared only by clearControls, so controls added
     * later are not seen until then.
     */
    public List<FixtureControl> visibleControls;
    /**
     * Lazily built by getDimmerControls and cleared only by clearControls.
     */
    public List<FixtureControl> dimmerControls;
    public Bitmap icon;
    /**
     * Encoded icon bytes, kept only until loadIcon turns them into a bitmap.
     */
    public byte[] iconData;
    /**
     * Count of leading state bits that are read-only: the bit offset of the first writable
     * control, or the total width when every control is read-only.
     */
    public int readOnlyLength;
    public int id;
    public FixtureType fixtureType = FixtureType.FixtureTypeLuminaire;
    public int board;
    /**
     * Length given to every ControlGroup this class creates; it is 8 until an import replaces it.
     */
    public int stateLength;
    public int stateMode;
    public String vendor;
    public int vendorID;
    public String model;
    public long time;
    /**
     * Zero means the data must be loaded again: importFromJson sets it to zero when the saved
     * build stamp is older than the running build, and toJson writes the current time in place of
     * zero.
     */
    public long loadTime;
    public int firmware;
    public int addonFirmware;
    public int vendorFirmware;
    public int extendedFirmware;
    public int extendedAddonFirmware;
    public String addonType;
    public String vendorFirmwareType;
    public int module;
    public boolean hasSmartSwitch;
    public boolean hasPushButton;
    public boolean hasRotarySwitch;
    public int pushButtonCount;
    public boolean hasPresenceSensor;
    public boolean hasLightSensor;
    public boolean hasDaylightControl;
    public boolean hasModes;
    public boolean hasStartupState;
    /**
     * Starts as loading; getStateOrDefault and isLoaded only treat the fixture as ready once this
     * is FixtureStatusLoaded.
     */
    public FixtureStatus status = FixtureStatus.FixtureStatusLoading;
    public FixtureOwner owner = FixtureOwner.FixtureOwnerUnknown;
    public XyAttribute colorXy;
    public RgbControl colorMixer;
    public TemperatureControl switchControl;
    public ColorSourceControl colorSource;
    public VerticalControl pushControl;
    /**
     * Set from bits 4 to 6 of the packet flags or from the saved ordinal, and falls back to
     * SwitchSchemeUnknown when out of range.
     */
    public SwitchScheme switchScheme = SwitchScheme.SwitchSchemeUnknown;
    public WhiteControl relayControl;
    public WhiteColorBalanceControl thermostatControl;
    public OverheatControl presetControl;
    public DimmerControl firstLightControl;
    public BatteryInfo timerControl;
    public BallastParameter sceneControl;
    /**
     * Both importers set this (the JSON one to 1500 when absent), and getLightSensorMode maps it
     * to a sensing mode.
     */
    public int maxLux;

    /**
     * The lists are created once here and only cleared later, so the final fields and their
     * monitors stay the same objects for the fixture's whole life.
     */
    public Fixture(Casa casa, int id)
    {
        this.casa = casa;
        this.id = id;
        this.stateLength = 8;
        this.stateMode = 0;
        this.controls = new ArrayList<FixtureControl>();
        this.appearances = new ArrayList<Integer>();
        this.profiles = new ArrayList<Integer>();
        this.parameters = new ArrayList<Parameter>();
        this.buttons = new ArrayList<SceneButton>();
        this.lightControls = new ArrayList<FixtureControl>();
        // Starts true, matching the default both importers use when their input does not say
        // otherwise.
        this.hasSmartSwitch = true;
    }

    public boolean hasDefaultSwitchScheme()
    {
        // Matches on enum position, so reordering SwitchScheme changes which schemes count as
        // default (positions 0 and 3).
        int ordinal = this.switchScheme.ordinal();
        return ordinal == 0 || ordinal == 3;
    }

    public int getEffectiveVendorId()
    {
        // A nonzero stored vendor ID is returned as is; only a zero ID is replaced, and only for
        // the four ids listed, which all map to 5.
        int vt = this.vendorID;
        if(vt == 0)
        {
            switch(this.id)
            {
                case 1524:
                case 3494:
                case 3495:
                case 3496:
                    vt = 5;
                    break;
            }
        }

        return vt;
    }

    public FaceplateType getFaceplate()
    {
        // Faceplate ids 200001 to 200006 map in order onto FaceplateType positions 0 to 5, so id
        // 200003 yields values()[2]; any other id gets the four-push-button type.
        if(this.isDolphinFaceplate())
        {
            return FaceplateType.values()[this.id-200001];
        }
        else
        {
            return FaceplateType.DolphinFaceplateFourPushButtons;
        }
    }

    public boolean isDolphinFaceplate()
    {
        return this.id >= 200001 && this.id <= 200006;
    }

    public BatteryInfo getSensorControl() {
        return this.timerControl;
    }

    /**
     * Returns the larger of the domain-wide firmware version and this fixture's own, e.g. domain
     * 40 and fixture 42 gives 42.
     */
    public int getFirmwareVersion()
    {
        int currentFirmware = this.casa.domain.firmwareVersion;
        if(this.firmware > currentFirmware)
        {
            currentFirmware = this.firmware;
        }

        return currentFirmware;
    }

    public List<FixtureControl> getControls()
    {
        // A copy made under the lock, so callers can iterate while an import clears and refills
        // the list on another thread.
        synchronized(this.controls)
        {
            return new ArrayList<FixtureControl>(this.controls);
        }
    }

    /**
     * Only range-type controls are included, ordered by ControlSortComparator; the returned list
     * is a fresh copy the caller may change.
     */
    public List<FixtureControl> getSortedControls()
    {
        List<FixtureControl> list = this.getActiveControls();
        Collections.sort(list, ControlSortComparator.INSTANCE);
        return list;
    }

    public FixtureControl getControlById(int id)
    {
        // Negative ids never match; otherwise the first control in bit order whose selector equals
        // id is returned.
        if(id >= 0)
        {
            for(FixtureControl f : this.getControls())
            {
                if(f.getSelector() == id)
                {
                    return f;
                }
            }
        }

        return null;
    }

    public FixtureControl getControlAtOffset(int bitOffset)
    {
        // Light controls are searched first, and only when there is more than one, so a lone light
        // control is found only through the sorted list below.
        ArrayList<FixtureControl> list = new ArrayList<FixtureControl>();
        List<FixtureControl> lights = this.getLightControls();
        if(lights.size() > 1)
        {
            list.addAll(lights);
        }

        list.addAll(this.getSortedControls());
        // The first control whose start bit equals bitOffset wins, so a light control that is also
        // in the sorted list is returned from the light part.
        for(FixtureControl c : list)
        {
            if(c.bitOffset == bitOffset)
            {
                return c;
            }
        }

        return null;
    }

    public int colorFor(ControlGroup state, Unit u, float intensity)
    {
        // The fallback is white with alpha from intensity: 1.0 gives 0xFFFFFFFF and 0.5 gives
        // alpha round(127.5) = 128, i.e. 0x80FFFFFF.
        int color = 0x00ffffff | (Math.round(intensity * 255.f) & 0xff) << 24;

        RgbControl rgb = this.colorMixer;
        if(rgb != null)
        {
            int rgbValue = (int)rgb.readBits(state);
            // Extended-grade sessions carry hue and saturation in the mixer bits; other grades
            // hand the raw value to encodeWithWhite.
            if(u.session.grade == FirmwareGrade.FirmwareGradeExtended)
            {
                // The value holds hue bits followed by saturation bits
                int bitLength = this.colorMixer.bitLength;
                // With bitLength 18: hueBits = 180 / 18 = 10, hueMask 1023, satBits 8; a hue field
                // of 511 gives 511 / 1023 * 360 ≈ 179.8 degrees.
                int hueBits = bitLength * 10 / 18;
                int hueMask = (1<<hueBits)-1;
                int satBits = bitLength - hueBits;
                float[] hsv = new float[3];
                hsv[0] = (float)(rgbValue >> satBits & hueMask) / hueMask * 360.f;
                int satMask = (1<<satBits)-1;
                hsv[1] = (float)(rgbValue & satMask) / satMask;
                // Brightness is fixed at full here, and the intensity goes into the alpha channel
                // after gamma correction.
                hsv[2] = 1.f;

                color = Color.HSVToColor(Math.round(Utils.gammaCorrect(intensity) * 255.f), hsv);
            }
            else
            {
                color = this.colorMixer.encodeWithWhite(rgbValue, intensity);
            }
        }
        else
        {
            XyAttribute xy = this.colorXy;
            if(xy != null)
            {
                int xyValue = (int)xy.readBits(state);
                // The gamut comes from the Fixture that the unit's fixtureType field points to,
                // not from this object.
                Fixture fixture = u.fixtureType;

                // Decode the chromaticity point from the control bits
                PointF xyv = new PointF();
                // The value is split into two equal halves, with x in the high half and y in the
                // low half; with bitLength 32 each half is 16 bits, so a field of 32768 gives
                // about 0.5.
                int bits = this.colorXy.bitLength / 2;
                int mask = (1<<bits)-1;
                float scale = mask;
                xyv.set((xyValue >> bits & mask) / scale, (xyValue & mask) / scale);

                PointF[] gamut = Utils.parseGamut(fixture.gamut);
                // A point outside the gamut is moved onto it in place before conversion, so the
                // conversion only sees reachable colors.
                if(Utils.isOutsideGamut(xyv, gamut))
                {
                    Utils.clampToGamut(gamut, xyv);
                }

                // xyY (Y = 1) to XYZ, then XYZ to RGB
                float x = xyv.x;
                float y = xyv.y;
                float invY = 1.f / y;
                // With Y fixed at 1, X = x / y and Z = (1 - x - y) / y; a y of zero would make
                // invY infinite.
                float cx = x * invY;
                float cz = invY * (1.f - x - y);
                float r = Utils.limitChannel(2.36461f * cx - 0.89654f - 0.46807f * cz);
                float g = Utils.limitChannel(0.08876f * cz + (-0.51517f * cx + 1.42641f));
                float b = Utils.limitChannel(cz * 1.0092f + (cx * 0.0052f - 0.01441f));
                // Each channel is clamped by limitChannel, gamma corrected and scaled to a byte;
                // masking with 0xff keeps each one inside its 8 bits of the packed ARGB value.
                int red = Math.round(Utils.gammaCorrect(r) * 255.f) & 0xff;
                int green = Math.round(Utils.gammaCorrect(g) * 255.f) & 0xff;

                // Packs as alpha<<24 | red<<16 | green<<8 | blue, with alpha taken from the
                // gamma-corrected intensity.
                color = Math.round(Utils.gammaCorrect(b) * 255.f) & 0xff
                        | (red << 16 | (Math.round(Utils.gammaCorrect(intensity) * 255.f) & 0xff) << 24 | green << 8);
            }
        }

        return color;
    }

    public List<SensorParameter> getLightSensors()
    {
        ArrayList<SensorParameter> list = new ArrayList<SensorParameter>();
        // Walks a copy of the controls and keeps only sensor-type controls whose enabled flag is
        // set, in bit order.
        for(FixtureControl l : this.getControls())
        {
            if(l.getControlType() == ControlType.FixtureControlTypeSensor)
            {
                SensorParameter ls = (SensorParameter)l;
                if(ls.enabled)
                {
                    list.add(ls);
                }
            }
        }

        return list;
    }

    /**
     * The state as it can be carried to another unit of the same fixture: the read-only part (the
     * first readOnlyLength bits, values the device reports) is cleared. Null stays null.
     */
    public ControlGroup portableState(ControlGroup state)
    {
        if(state == null)
        {
            return null;
        }

        // The copy keeps the caller's state unchanged; the writes below work on 64-bit chunks at
        // most.
        ControlGroup result = state.copy();
        // readOnlyLength 100 clears bits 0 to 63 here and bits 64 to 99 in the loop;
        // readOnlyLength 0 writes zero bits, so nothing changes.
        result.writeBits(0, Math.min(this.readOnlyLength, 64), 0);
        for(int bit = 64; bit < this.readOnlyLength; bit += 64)
        {
            result.writeBits(bit, Math.min(64, this.readOnlyLength - bit), 0);
        }

        return result;
    }

    /**
     * The element-th unit element (range control in control order) a switch button addresses,
     * or null.
     */
    public FixtureControl getControlAt(int element)
    {
        // Uses the unsorted range-type controls, so element indices follow bit order rather than
        // ControlSortComparator order.
        List<FixtureControl> list = this.getActiveControls();
        return element >= 0 && element < list.size() ? list.get(element) : null;
    }

    /**
     * EnOcean switches added by code (Dolphin faceplates, id 300000) have no radio link of their
     * own.
     */
    public boolean isVirtual()
    {
        return this.isDolphinFaceplate() || this.id == 300000;
    }

    public boolean isExtendedCapable()
    {
        // Any positive extended firmware number counts; zero or below means not extended-capable.
        return this.extendedFirmware > 0;
    }

    public ControlGroup getDefaultState()
    {
        // A fresh ControlGroup of stateLength gets each control's default written at that
        // control's own bit offset.
        ControlGroup defaultState = new ControlGroup(this.stateLength);
        for(FixtureControl control : this.getControls())
        {
            control.writeValue(control.defaultValue, defaultState);
        }

        return defaultState;
    }

    public ControlGroup getDimmerState() {
        ControlGroup defaultState = new ControlGroup(this.stateLength);
        for(FixtureControl control : this.getControls())
        {
            // Same as getDefaultState, except that dimmer controls are written as 0 while every
            // other control keeps its default.
            long value = control.getControlType() == ControlType.FixtureControlTypeDimmer ? 0 : control.defaultValue;
            control.writeValue(value, defaultState);
        }

        return defaultState;
    }

    public ControlGroup getStateOrDefault(ControlGroup bitField)
    {
        // Only a fully loaded fixture replaces a missing or too-short state, and it replaces it
        // with the dimmers-at-zero state; otherwise the input is returned as it is, null included.
        if(this.status==FixtureStatus.FixtureStatusLoaded && (bitField==null || bitField.length < this.stateLength))
        {
            bitField = this.getDimmerState();
        }

        return bitField;
    }

    public ControlGroup applyColor(int color, Unit u, ControlGroup state)
    {
        // Encode color information to the control
        if(state == null)
        {
            // Null comes back as null, and when there is no RGB mixer the caller's state object is
            // returned with no copy made.
            return state;
        }

        RgbControl rgb = this.colorMixer;
        if(rgb != null)
        {
            state = state.copy();

            int rgba = 0;

            // Extended-grade sessions let the mixer encode the color itself; other grades pack
            // three equal fields by hand.
            if(u.session.grade == FirmwareGrade.FirmwareGradeExtended)
            {
                rgba = this.colorMixer.encodeColor(color);
            }
            else
            {
                // Map color components to bit range.
                int rr = color&0xff, g = (color>>8)&0xff, b = (color>>16)&0xff;
                // bitLength 24 gives 8-bit fields (mask 255), so a component of 128 stays 128;
                // bitLength 15 gives 5-bit fields (mask 31), so 128 becomes round(15.56) = 16.
                int rgbbits = this.colorMixer.bitLength / 3;
                int mask = (1<<rgbbits)-1;
                float f = mask;
                int r1 = Math.round(rr / 255.f * f), g1 = Math.round(g / 255.f * f), b1 = Math.round(b / 255.f * f);
                // The low byte of color lands in the top field and the third byte in the bottom
                // field, each masked to its width.
                rgba = ((r1 & mask) << 2*rgbbits) | ((g1 & mask) << rgbbits) | (b1 & mask);
            }

            this.colorMixer.writeValue(rgba, state);

            // Set color source to RGB
            FixtureControl source = this.colorSource;
            // Writing 1 into the source control marks the state as using the RGB mixer; fixtures
            // with no source control skip this.
            if(source != null)
            {
                source.writeValue(1, state);
            }
        }

        return state;
    }

    public ControlGroup applyXy(float x, float y, ControlGroup state)
    {
        // Encode color information to the control
        if(state == null)
        {
            return state;
        }

        // Unlike applyColor, a copy is made even when the fixture has no xy control, so the caller
        // always gets back a different object when the input is not null.
        state = state.copy();

        XyAttribute control = this.colorXy;
        if(control != null)
        {
            control.writeValue(control.encodeXy(x, y), state);

            // Set color source to XY
            FixtureControl source = this.colorSource;
            if(source != null)
            {
                // Writing 2 marks the state as using the xy control, next to 1 for the RGB mixer
                // in applyColor.
                source.writeValue(2, state);
            }
        }

        return state;
    }

    public ControlGroup applyTemperature(ControlGroup state)
    {
        // Works only on fixtures with an RGB mixer; in every other case the input comes back as it
        // is.
        if(this.colorMixer == null || state == null)
        {
            return state;
        }

        ControlGroup result = state.copy();

        // Reset RGB scaling to 100%
        RgbControl rgb = this.colorMixer;
        // Re-encodes the current mixer value at full intensity (1.0), so the stored color keeps
        // its hue but loses any scaling; the read uses the original state and the write goes to
        // the copy.
        int rgbValue = rgb.encodeWithWhite((int)rgb.readBits(state), 1.f);

        this.colorMixer.writeValue(this.colorMixer.encodeColor(rgbValue), result);

        return result;
    }

    public ControlGroup applyDimming(ControlGroup state, float intensity)
    {
        // An empty state is returned as it is rather than copied, the same as null.
        if(state == null || state.length == 0)
        {
            return state;
        }

        ControlGroup result = state.copy();

        for(FixtureControl f : this.getControls())
        {
            if(f.getControlType() == ControlType.FixtureControlTypeDimmer)
            {
                // Each dimmer is scaled in normalized form and read from the original state, e.g.
                // a level of 0.8 with intensity 0.5 is written back as toRaw(0.4); other controls
                // keep their bits.
                float v = f.toNormalized(f.readBits(state));
                f.writeValue(f.toRaw(v * intensity), result);
            }
        }

        return result;
    }

    public int getLightSensorMode()
    {
        // The checks run in order: maxLux 255 gives 1, maxLux 1001 or a daylight-control flag
        // gives 2, and anything else, including the JSON default 1500, gives 0.
        if(this.maxLux == 255)
        {
            return 1;
        }

        if(this.maxLux == 1001 || this.hasDaylightControl)
        {
            return 2;
        }

        return 0;
    }

    public List<FixtureControl> getDimmerControls()
    {
        // Starts from a copy of the light controls, so adding the dimmer-function controls below
        // never changes lightControls or the cache.
        List<FixtureControl> list = this.getLightControls();
        List<FixtureControl> dimmerControls = this.dimmerControls;
        if(dimmerControls == null)
        {
            dimmerControls = new ArrayList<FixtureControl>();
            for(FixtureControl c : this.getActiveControls())
            {
                // Bits 9 to 11 of flags index ElementFunction.VALUES, e.g. flags 0x200 gives index
                // 1; the mask keeps the index between 0 and 7, and indices past the table fall
                // back to custom.
                int er = (c.flags >> 9) & 0x07;
                ElementFunction ef = er >= 0 && er < ElementFunction.VALUES.length ? ElementFunction.VALUES[er] : ElementFunction.ElementFunctionCustom;
                if(ef == ElementFunction.ElementFunctionDimmer)
                {
                    dimmerControls.add(c);
                }
            }

            this.dimmerControls = dimmerControls;
        }

        list.addAll(dimmerControls);

        // Falls back to the visible controls only when there are no light controls and no
        // dimmer-function controls.
        if(!list.isEmpty())
        {
            return list;
        }

        return this.getVisibleControls();
    }

    public final List<FixtureControl> getActiveControls()
    {
        ArrayList<FixtureControl> list = new ArrayList<FixtureControl>();
        List<FixtureControl> controls = this.getControls();
        for(FixtureControl c : controls)
        {
            // Keeps the range-type controls in bit order; getSortedControls, getControlAt and both
            // caches build on this list.
            if(c.isRangeType())
            {
                list.add(c);
            }
        }

        return list;
    }

    public List<FixtureControl> getVisibleControls()
    {
        List<FixtureControl> list = this.visibleControls;
        if(list != null)
        {
            return list;
        }

        list = new ArrayList<FixtureControl>();
        List<FixtureControl> controls = this.getActiveControls();
        for(FixtureControl c : controls)
        {
            // Bit 0 of a control's flags marks it visible; the list is kept in visibleControls on
            // first use and returned as the same object afterwards.
            if((c.flags & 1) != 0)
            {
                list.add(c);
            }
        }

        this.visibleControls = list;
        return list;
    }

    public List<FixtureControl> getLightControls()
    {
        synchronized(this.lightControls)
        {
            return new ArrayList<FixtureControl>(this.lightControls);
        }
    }

    public FixtureControl getColorControl()
    {
        // A fixture with both an RGB mixer and an xy control reports the mixer.
        if(this.colorMixer != null)
        {
            return this.colorMixer;
        }

        return this.colorXy;
    }

    public boolean isLuminaire()
    {
        // A fixture whose type is null (left by an out-of-range imported type) matches none of
        // these type checks.
        return this.fixtureType == FixtureType.FixtureTypeLuminaire || this.fixtureType == FixtureType.FixtureTypeDriver;
    }

    public boolean isBatterySwitch()
    {
        return this.fixtureType == FixtureType.FixtureTypeBatterySwitch || this.fixtureType == FixtureType.FixtureTypeBatterySensor;
    }

    public boolean isPushButtonType()
    {
        return this.fixtureType == FixtureType.FixtureTypeBatterySwitch || this.fixtureType == FixtureType.FixtureTypePushButton;
    }

    public boolean isSensor()
    {
        return this.fixtureType == FixtureType.FixtureTypeSensor || this.fixtureType == FixtureType.FixtureTypeBatterySensor;
    }

    public boolean isGateway()
    {
        // Ids 8996 to 9000 count as gateways whatever their type; otherwise the gateway type or a
        // stateMode of 0x25 decides.
        if(this.id >= 8996 && this.id <= 9000)
        {
            return true;
        }

        return this.fixtureType == FixtureType.FixtureTypeGateway || this.stateMode == 0x25;
    }

    public boolean isLoaded()
    {
        return this.status == FixtureStatus.FixtureStatusLoaded;
    }

    public String getVendor() {
        return this.vendor;
    }

    public boolean hasModes() {
        return this.hasModes;
    }

    public LuxControl getRemoteControl()
    {
        return this.remoteSettings;
    }

    public boolean hasAppearances()
    {
        // Read under the list's lock because fillIdList and reset change it while holding the same
        // monitor.
        synchronized(this.appearances)
        {
            return !this.appearances.isEmpty();
        }
    }

    public List<Integer> getAppearances()
    {
        synchronized(this.appearances)
        {
            return new ArrayList<Integer>(this.appearances);
        }
    }

    public final File getDataFile() {
        // The saved data lives at "<id>.device" in the domain data directory, next to the
        // "<id>.png" icon file.
        return new File(this.casa.domain.getDataDir(), this.id + ".device");
    }

    public Bitmap getIcon()
    {
        // A missing bitmap triggers a load from iconData or the icon file before the fallback is
        // used.
        if(this.icon == null)
        {
            this.loadIcon();
        }

        Bitmap i = this.icon;
        if(i != null)
        {
            return i;
        }

        // When no icon can be loaded, a bundled drawable chosen by fixture type is decoded; it is
        // not stored, so this decode happens again on each call.
        return BitmapFactory.decodeResource(this.casa.getResources(),
                this.fixtureType == FixtureType.FixtureTypeBatterySwitch ? R.drawable.switch_config : R.drawable.lamp_generic);
    }

    public final File getIconFile()
    {
        return new File(this.casa.domain.getDataDir(), this.id + ".png");
    }

    public final void loadIcon()
    {
        // The icon file is read only when no bytes are held, so bytes set through setIconData take
        // precedence over the file.
        if(this.iconData == null)
        {
            this.iconData = UiUtils.readFile(this.getIconFile());
        }

        byte[] data = this.iconData;
        if(data != null)
        {
            try
            {
                Bitmap i = BitmapFactory.decodeByteArray(data, 0, data.length);
                this.icon = UiUtils.scaleBitmap(i, 300);
            }
            catch(Throwable e)
            {
                // Any decoding or scaling failure, including out-of-memory errors, is logged; icon
                // then stays null and the bytes are kept.
                Log2.error(this + " createIconFromData: " + e, e);
            }

            if(this.icon != null) // If we have the icon, we don't need to keep it into memory
            {
                this.iconData = null;
            }
        }
    }

    public boolean hasLightSensing() {
        return this.getLightSensorMode() != 0;
    }

    /**
     * Dropping the icon and its bytes makes the next getIcon read the icon file again.
     */
    public void reset()
    {
        this.icon = null;
        this.iconData = null;
        this.clearControls();
        synchronized(this.appearances)
        {
            this.appearances.clear();
        }
        synchronized(this.profiles)
        {
            this.profiles.clear();
        }
    }

    public void importFromPacket(BinaryReader reader) throws IOException
    {
        // The version number decides which trailing fields follow, and each higher version adds
        // fields after those of the lower ones, so the reads below must stay in this order.
        int version = reader.readInt();

        // This int is read only to move past it; its value is not used.
        reader.readInt();

        this.vendor = reader.readString();
        this.model = reader.readString();
        this.stateLength = reader.readInt();

        // The old controls, role fields and caches are dropped before any new control is added, so
        // addControl always starts from an empty list.
        this.clearControls();

        int count = reader.readInt();
        int readOnlyLength = -1, bitOffset = 0;

        while(count-- > 0)
        {
            int type = reader.readInt();
            ControlType[] types = ControlType.values();
            // Type numbers outside 0 to 23 become the unknown type; a known type with no case
            // below is read as UnknownControl, which still consumes its bytes and keeps its bit
            // width.
            ControlType controlType = type >= 0 && type < 24 ? types[type] : ControlType.FixtureControlTypeUnknown;

            FixtureControl control;
            switch(controlType.ordinal())
            {
                case 1:
                    control = new DimmerControl(reader);
                    break;
                case 2:
                    control = new TemperatureControl(reader);
                    break;
                case 3:
                    control = new RgbControl(reader);
                    break;
                case 4:
                    control = new XyAttribute(reader);
                    break;
                case 5:
                    control = new ColorSourceControl(reader);
                    break;
                case 6:
                    control = new AmbientTemperatureControl(reader);
                    break;
                case 7:
                    control = new BatteryInfo(reader);
                    break;
                case 8:
                    control = new OverheatControl(reader);
                    break;
                case 9:
                    control = new BallastParameter(reader);
                    break;
                case 10:
                    control = new VerticalControl(reader);
                    break;
                case 11:
                    control = new WhiteControl(reader);
                    break;
                case 12:
                    control = new SensorGroupControl(reader);
                    break;
                case 13:
                    control = new SensorGroupValueControl(reader);
                    break;
                case 14:
                    control = new SensorParameter(reader);
                    break;
                case 15:
                    control = new RangeParameter(reader);
                    break;
                case 16:
                    control = new OnOffControl(reader);
                    break;
                case 17:
                    control = new ButtonControl(reader);
                    break;
                case 18:
                    control = new PushButtonControl(reader);
                    break;
                case 19:
                    control = new PresenceControl(reader);
                    break;
                case 20:
                    control = new LuxControl(reader);
                    break;
                case 21:
                    control = new WhiteColorBalanceControl(reader);
                    break;
                default:
                    Log2.debug("Unknown fixture control from packet: type=" + type);
                    control = new UnknownControl(reader);
                    break;
            }

            control.casa = this.casa;
            // readOnlyLength stays -1 until the first writable control appears; for widths 8 and
            // 16 (read-only) followed by 8 (writable), it becomes 24.
            if(readOnlyLength == -1 && !control.isReadOnly())
            {
                readOnlyLength = bitOffset;
            }

            // Controls sit back to back in packet order, so each offset is the sum of the widths
            // before it.
            control.bitOffset = bitOffset;
            bitOffset += control.bitLength;

            this.addControl(control);
        }

        // When every control is read-only, the whole width counts as read-only.
        this.readOnlyLength = readOnlyLength == -1 ? bitOffset : readOnlyLength;

        this.parameters.clear();

        if(version >= 2)
        {
            // Bits 0 to 3 are feature flags, and bits 4 to 6 hold the switch scheme plus one:
            // flags 0x13 sets smart switch and push button and gives scheme field 1, i.e. position
            // 0, while a field of 0 means unknown.
            int flags = reader.readInt();
            this.hasSmartSwitch = (flags & 1) != 0;
            this.hasPushButton = (flags & 2) != 0;
            this.hasPresenceSensor = (flags & 4) != 0;
            this.hasRotarySwitch = (flags & 8) != 0;

            int schemeOrdinal = (flags >> 4 & 0x07) - 1;
            if(schemeOrdinal >= 0 && schemeOrdinal < SwitchScheme.VALUES.length)
            {
                this.switchScheme = SwitchScheme.VALUES[schemeOrdinal];
            }
            else
            {
                this.switchScheme = SwitchScheme.SwitchSchemeUnknown;
            }

            if(version >= 3)
            {
                int type = reader.readInt();
                // An out-of-range type leaves fixtureType null, which the type checks and
                // createDefaultButtons treat as no known type.
                FixtureType fixtureType = null;
                if(type >= 0 && type < FixtureType.VALUES.length)
                {
                    fixtureType = FixtureType.VALUES[type];
                }

                this.fixtureType = fixtureType;

                if(version >= 4)
                {
                    // Another int that is read only to keep the reader in step.
                    reader.readInt();

                    if(version >= 5)
                    {
                        this.buttons.clear();
                        // Buttons are rebuilt from the packet, indexed by position; a failed name
                        // read is logged and the button is kept without a name.
                        this.pushButtonCount = reader.readByte();
                        int buttonCount = reader.readByte();
                        for(int i = 0; i < buttonCount; i++)
                        {
                            SceneButton button = new SceneButton();
                            button.index = i;
                            button.fixture = this;
                            try
                            {
                                button.name = reader.readString();
                            }
                            catch(Exception e)
                            {
                                Log2.error("ButtonConfig.importFromPacket " + e, e);
                            }
                            this.buttons.add(button);
                        }

                        if(version >= 6)
                        {
                            // Masking with 0xff keeps this byte between 0 and 255; the vendor ID
                            // byte below is read the same way.
                            this.stateMode = reader.readByte() & 0xff;

                            if(version >= 7)
                            {
                                this.vendorID = reader.readByte() & 0xff;

                                if(version >= 8)
                                {
                                    // Older versions leave maxLux as it was before this import.
                                    this.maxLux = reader.readInt();
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Packets before version 2 carry no flags, so the feature and scheme fields go back to
            // their defaults.
            this.hasSmartSwitch = true;
            this.hasPushButton = false;
            this.hasPresenceSensor = false;
            this.hasRotarySwitch = false;
            this.switchScheme = SwitchScheme.SwitchSchemeUnknown;
        }

        // Packets carry no mode or startup-state flags, so both are set true here.
        this.hasModes = true;
        this.hasStartupState = true;

        // Create default buttons from data we have
        this.createDefaultButtons();

        // Versions before 6 carry no state mode, so any earlier value is reset to 0.
        if(version < 6)
        {
            this.stateMode = 0;
        }
    }

    public void importFromJson(JSONObject obj)
    {
        Log2.debug("importNow " + obj);

        this.id = obj.optInt("id");

        int type = obj.optInt("type");
        FixtureType fixtureType = null;
        if(type >= 0 && type < FixtureType.VALUES.length)
        {
            // Same rule as the packet path: an out-of-range type leaves fixtureType null.
            fixtureType = FixtureType.VALUES[type];
        }

        this.fixtureType = fixtureType;

        this.board = obj.optInt("board");
        this.stateLength = obj.optInt("stateLength");
        this.stateMode = obj.optInt("stateMode", 0);
        this.vendor = obj.optString("vendor", null);
        this.vendorID = obj.optInt("vendorID", 0);
        this.model = obj.optString("model", null);
        this.mode = obj.optString("mode", null);
        this.strings = obj.optJSONObject("strings");
        this.time = obj.optLong("time");

        long loadTime = obj.optLong("loadTime", -1);
        if(loadTime != -1)
        {
            this.loadTime = loadTime;
            // A saved load time counts only if the running build is not newer than the one that
            // wrote the data; otherwise it is set to 0 to force a reload.
            if(UiUtils.getBuildTime() > obj.optLong("loadBuildTime", 0))
            {
                this.loadTime = 0; // The data needs to be re-loaded
            }
        }

        this.firmware = obj.optInt("firmware");
        this.extendedFirmware = obj.optInt("extendedFirmware");
        this.vendorFirmware = obj.optInt("vendorFirmware");
        this.addonFirmware = obj.optInt("addonFirmware");
        this.extendedAddonFirmware = obj.optInt("extendedAddonFirmware");
        this.addonType = obj.optString("addonType", null);
        this.vendorFirmwareType = obj.optString("vendorFirmwareType", null);

        // An owner number outside FixtureOwner.VALUES becomes FixtureOwnerUnknown.
        int owner = obj.optInt("owner");
        FixtureOwner fixtureOwner = FixtureOwner.FixtureOwnerUnknown;
        if(owner >= 0 && owner < FixtureOwner.VALUES.length)
        {
            fixtureOwner = FixtureOwner.VALUES[owner];
        }

        this.owner = fixtureOwner;
        this.module = obj.optInt("module");
        JSONArray appearances = obj.optJSONArray("appearances");
        // A missing array leaves the list empty, because fillIdList clears first; toJson leaves
        // out empty lists, so saving and loading again gives the same result.
        fillIdList(this.appearances, appearances);

        JSONArray profiles = obj.optJSONArray("profiles");
        fillIdList(this.profiles, profiles);

        this.hasSmartSwitch = obj.optBoolean("hasSmartSwitch", true);
        this.hasPushButton = obj.optBoolean("hasPushButton", false);
        this.hasLightSensor = obj.optBoolean("hasLightSensor", false);
        this.hasDaylightControl = obj.optBoolean("hasDaylightControl", false);
        this.hasRotarySwitch = obj.optBoolean("hasRotarySwitch", false);
        // Data saved without a count gets one button when hasPushButton is set and none when it is
        // not.
        int pushButtonCount = obj.optInt("pushButtonCount", -1);
        if (pushButtonCount == -1) {
            pushButtonCount = this.hasPushButton ? 1 : 0;
        }
        this.pushButtonCount = pushButtonCount;
        this.hasPresenceSensor = obj.optBoolean("hasPresenceSensor", false);
        this.hasModes = obj.optBoolean("hasModes", true);
        this.hasStartupState = obj.optBoolean("hasStartupState", true);
        this.gamut = obj.optJSONArray("gamut");

        // A saved readOnlyLength wins: when it is not -1, the check in the loop never fires, and
        // the saved value is stored after the loop.
        int readOnlyLength = obj.optInt("readOnlyLength", -1), bitOffset = 0;
        JSONArray controls = obj.optJSONArray("controls");
        if(controls != null)
        {
            int count = controls.length();
            // Controls are replaced only when the saved array has entries; otherwise the current
            // controls and readOnlyLength are kept.
            if(count > 0)
            {
                this.clearControls();

                for(int i = 0; i < count; i++)
                {
                    // Offsets are recomputed from the widths in array order rather than loaded, so
                    // the saved order defines the bit layout.
                    FixtureControl control = FixtureControl.fromJson(this.casa, controls.optJSONObject(i));
                    if(readOnlyLength == -1 && !control.isReadOnly())
                    {
                        readOnlyLength = bitOffset;
                    }

                    control.bitOffset = bitOffset;
                    bitOffset += control.bitLength;

                    this.addControl(control);
                }

                this.readOnlyLength = readOnlyLength == -1 ? bitOffset : readOnlyLength;
            }
        }

        this.parameters.clear();

        JSONArray parameters = obj.optJSONArray("parameters");
        if(parameters != null)
        {
            int count = parameters.length();
            if(count > 0)
            {
                for(int i = 0; i < count; i++)
                {
                    // Parameters are rebuilt in saved order, each linked back to this fixture.
                    this.parameters.add(Parameter.fromJson(parameters.optJSONObject(i), this));
                }
            }
        }

        this.buttons.clear();
        JSONArray buttons = obj.optJSONArray("buttons");
        if(buttons != null)
        {
            int count = buttons.length();
            if(count > 0)
            {
                for(int i = 0; i < count; i++)
                {
                    JSONObject buttonObj = buttons.optJSONObject(i);
                    SceneButton button = new SceneButton();
                    // Each button's index is its position in the saved array; an entry that is not
                    // an object still produces a button with no name.
                    button.index = i;
                    button.fixture = this;
                    if(buttonObj != null)
                    {
                        button.name = buttonObj.optString("name", null);
                    }
                    this.buttons.add(button);
                }
            }
        }

        // Create default buttons from data we have
        this.createDefaultButtons();

        this.maxLux = obj.optInt("maxLux", 1500);

        // The saved scheme is stored as its position, and an out-of-range value becomes
        // SwitchSchemeUnknown.
        int schemeOrdinal = obj.optInt("switchControlScheme", -1);
        if(schemeOrdinal >= 0 && schemeOrdinal < SwitchScheme.VALUES.length)
        {
            this.switchScheme = SwitchScheme.VALUES[schemeOrdinal];
        }
        else
        {
            this.switchScheme = SwitchScheme.SwitchSchemeUnknown;
        }
    }

    public String describeState(ControlGroup state)
    {
        StringBuilder b = new StringBuilder(80);
        for(FixtureControl c : this.getControls())
        {
            if(b.length() > 0)
            {
                b.append(", ");
            }

            // Produces "type=value" pairs joined by ", " in bit order, e.g. "name1=255, name2=3"
            // for two controls.
            long value = c.readBits(state);

            b.append(c.getTypeName()).append('=').append(value);
        }

        return b.toString();
    }

    public String resolve(String name)
    {
        String r = this.translate(name);
        // One level of indirection: if translation gives back a different string that starts with
        // '$', that string is translated once more.
        return name != r && !r.isEmpty() && r.charAt(0) == '$' ? this.translate(r) : r;
    }

    public String resolveOrNull(String name)
    {
        String r = this.resolve(name);
        // Relies on identity: translate hands back the very same String object when nothing
        // matched, so an unchanged name gives null; a null name gives "" here.
        return name != r ? r : null;
    }

    public final String translate(String name)
    {
        if(name == null)
        {
            return "";
        }

        String elementId = null, lookup = name;
        // Keys with a known prefix are looked up as '$' plus the lowercased key, and are
        // remembered so they can fall back to an app string resource.
        if(isColorKey(name))
        {
            lookup = "$" + name.toLowerCase(Locale.US);
            elementId = name;
        }
        else if(lookup.startsWith("$"))
        {
            lookup = lookup.toLowerCase(Locale.US);
        }

        JSONObject strings = this.strings;
        if(strings != null)
        {
            JSONObject obj = strings.optJSONObject(lookup);
            if(obj != null)
            {
                Locale locale = this.casa.getResources().getConfiguration().locale;
                String lang = locale.getLanguage();

                String text = obj.optString(lang, null);
                // Tries the device language first and then English; the English retry is skipped
                // when the device language is already English.
                if(text == null && !lang.equals("en"))
                {
                    text = obj.optString("en", null);
                }

                if(text != null)
                {
                    // A translation that is itself a prefixed key is treated as a resource name
                    // rather than shown.
                    if(isColorKey(text))
                    {
                        elementId = text;
                    }
                    else
                    {
                        // Literal backslash-n pairs in the table become real line breaks.
                        return text.replace("\\n", "\n");
                    }
                }
            }
        }

        if(elementId != null)
        {
            /*
             * These are system-localized texts.
             */
            int id = this.casa.getResources().getIdentifier(elementId, "string", "veldenia.ambi");
            // When no resource matches, the id is 0 and the name comes back unchanged; errors
            // while reading the resource also keep the original name.
            if(id > 0)
            {
                try
                {
                    name = UiUtils.getString(this.casa, id);
                }
                catch(Exception e)
                {
                    // Ignore all errors here
                }
            }
        }

        return name;
    }

    public String getString(String category, String name)
    {
        JSONObject obj = this.strings;
        if(obj != null)
        {
            // Returns strings[category][name], or null when the table, the category or the entry
            // is missing.
            obj = obj.optJSONObject(category);
            if(obj != null)
            {
                return obj.optString(name, null);
            }
        }

        return null;
    }

    public static boolean isColorKey(String s)
    {
        // True for any string starting with one of the listed prefixes, and false for null.
        if(s == null)
        {
            return false;
        }
        else if(s.startsWith("control_"))
        {
            return true;
        }
        else if(s.startsWith("unit_"))
        {
            return true;
        }
        else if(s.startsWith("lamps_"))
        {
            return true;
        }
        else if(s.startsWith("lamp_"))
        {
            return true;
        }
        else return s.startsWith("sensor_");
    }

    public static void fillIdList(Collection<Integer> collection, JSONArray array)
    {
        // The clear and each add take the lock separately, so a reader may see the list
        // part-filled while it is being rebuilt.
        synchronized(collection)
        {
            collection.clear();
        }

        if(array != null)
        {
            int length = array.length();
            if(length > 0)
            {
                int i = 0;
                while(i < length)
                {
                    synchronized(collection)
                    {
                        // optInt gives 0 for an entry that is not a number, so such entries become
                        // 0 rather than being skipped.
                        collection.add(array.optInt(i));
                        i++;
                    }
                }
            }
        }
    }

    public void fillFeatureFlags(boolean[] settings)
    {
        // Only sets entries to true and never clears them; the array must hold at least three
        // entries.
        if(this.switchControl != null)
        {
            settings[0] = true;
        }

        if(this.colorMixer != null || this.colorXy != null)
        {
            settings[1] = true;
        }

        if(this.pushControl != null)
        {
            settings[2] = true;
        }
    }

    public String getModeName() {
        return this.mode;
    }

    public List<Parameter> getParameters()
    {
        // A copy, so callers may change it without affecting this fixture; getParameter searches
        // the same copy and returns the first matching id.
        return new ArrayList<Parameter>(this.parameters);
    }

    public boolean hasParameters() {
        return !this.parameters.isEmpty();
    }

    public Parameter getParameter(int id)
    {
        for(Parameter param : this.getParameters())
        {
            if(param.id == id)
            {
                return param;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "Fixture " + this.id + ": ";
    }

    public List<SceneButton> getButtons() {
        return new ArrayList<SceneButton>(this.buttons);
    }

    @Override
    public int compareTo(Object obj)
    {
        if(obj == this)
        {
            return 0;
        }

        if(obj instanceof Fixture)
        {
            int result = 0;
            Fixture f = (Fixture)obj;
            String a = this.model, b = f.model;
            // Orders by model, ignoring case, with null models first; two fixtures with equal or
            // both-null models compare as 0.
            if(!Objects.equals(a, b))
            {
                if(a != null && b != null)
                {
                    result = a.compareToIgnoreCase(b);
                }
                else if(a == null)
                {
                    result = -1; // Put null models first
                }
                else
                {
                    result = 1;
                }
            }

            return result;
        }
        else
        {
            // Fixtures come before any object of another class.
            return -1; // Sort fixtures first
        }
    }

    public void save() {
        Domain d = this.casa.domain;
        // The JSON is built in full even when the domain is shutting down, but then it is not
        // written.
        JSONObject obj = this.toJson();
        File f = this.getDataFile();
        if(!d.shuttingDown)
        {
            UiUtils.writeJson(f, obj);
        }
    }

    public final JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("id", this.id);
            // A null type is saved as -1, which importFromJson turns back into null.
            obj.put("type", this.fixtureType != null ? this.fixtureType.ordinal() : -1);
            obj.put("board", this.board);
            obj.put("stateLength", this.stateLength);
            obj.put("stateMode", this.stateMode);
            obj.put("readOnlyLength", this.readOnlyLength);
            String s = this.vendor;
            if(s != null)
            {
                obj.put("vendor", s);
            }
            obj.put("vendorID", this.vendorID);
            s = this.model;
            if(s != null)
            {
                obj.put("model", s);
            }
            s = this.mode;
            if(s != null)
            {
                obj.put("mode", s);
            }
            JSONObject strings = this.strings;
            if(strings != null)
            {
                obj.put("strings", strings);
            }
            obj.put("time", this.time);
            long lt = this.loadTime;
            if(lt == 0)
            {
                // An unset load time is saved as the current time, so the next load treats the
                // data as fresh.
                lt = System.currentTimeMillis();
            }
            obj.put("loadTime", lt);
            obj.put("firmware", this.firmware);
            obj.put("extendedFirmware", this.extendedFirmware);
            obj.put("vendorFirmware", this.vendorFirmware);
            obj.put("addonFirmware", this.addonFirmware);
            obj.put("extendedAddonFirmware", this.extendedAddonFirmware);
            obj.put("addonType", this.addonType);
            obj.put("vendorFirmwareType", this.vendorFirmwareType);
            obj.put("module", this.module);
            obj.put("owner", this.owner.ordinal());
            // importFromJson compares this stamp with the running build to decide whether the
            // saved data must be loaded again.
            obj.put("loadBuildTime", UiUtils.getBuildTime()); // This indicates which version of the build created the data

            List<Integer> appearances = this.getAppearances();
            if(!appearances.isEmpty())
            {
                obj.put("appearances", new JSONArray(appearances));
            }

            List<Integer> profiles = this.getProfileIds();
            if(!profiles.isEmpty())
            {
                obj.put("profiles", new JSONArray(profiles));
            }

            obj.put("hasSmartSwitch", hasSmartSwitch);
            obj.put("hasPushButton", hasPushButton);
            obj.put("hasRotarySwitch", hasRotarySwitch);
            obj.put("pushButtonCount", pushButtonCount);
            obj.put("hasPresenceSensor", this.hasPresenceSensor);
            obj.put("hasLightSensor", hasLightSensor);
            obj.put("hasDaylightControl", hasDaylightControl);
            obj.put("hasModes", hasModes);
            obj.put("hasStartupState", hasStartupState);

            // Controls are saved in bit order; importFromJson rebuilds their offsets from this
            // order.
            JSONArray controls = new JSONArray();
            for(FixtureControl control : this.getControls())
            {
                controls.put(control.toJson());
            }

            obj.put("controls", controls);

            JSONArray parameters = new JSONArray();
            for(Parameter param : this.getParameters())
            {
                parameters.put(param.toJson());
            }

            obj.put("parameters", parameters);

            JSONArray gamut = this.gamut;
            if(gamut != null)
            {
                obj.put("gamut", gamut);
            }

            JSONArray buttons = new JSONArray();
            for(SceneButton button : this.getButtons())
            {
                // Only names are saved; the button index comes back from the array position on
                // import.
                JSONObject buttonObj = new JSONObject();
                try
                {
                    buttonObj.put("name", button.name);
                }
                catch(JSONException e)
                {
                    Log2.error(button + " export " + e, e);
                }
                buttons.put(buttonObj);
            }

            obj.put("buttons", buttons);
            obj.put("maxLux", this.maxLux);
            obj.put("switchControlScheme", this.switchScheme.ordinal());
        }
        catch(JSONException e)
        {
            Log2.error("failed to export fixture " + this, e);
        }

        return obj;
    }

    public void setIconData(byte[] data, boolean isSet) {
        if(isSet)
        {
            // With isSet the bytes are also written to the icon file; in both cases they are held
            // in iconData, but only decoded once icon is null, e.g. after reset.
            this.casa.domain.writeFileIfEnabled(data, this.getIconFile());
        }

        this.iconData = data;
    }

    public final void createDefaultButtons()
    {
        // Adds four buttons only to a battery switch that has none, so buttons that are already
        // there are never replaced; id 1524 gets Roman-style labels and every other id gets "1" to
        // "4".
        if(this.fixtureType == FixtureType.FixtureTypeBatterySwitch && this.buttons.isEmpty())
        {
            if(this.id == 1524)
            {
                this.buttons.add(new SceneButton(0, "I", this));
                this.buttons.add(new SceneButton(1, "II", this));
                this.buttons.add(new SceneButton(2, "III", this));
                this.buttons.add(new SceneButton(3, "IIII", this));
            }
            else
            {
                this.buttons.add(new SceneButton(0, "1", this));
                this.buttons.add(new SceneButton(1, "2", this));
                this.buttons.add(new SceneButton(2, "3", this));
                this.buttons.add(new SceneButton(3, "4", this));
            }
        }
    }

    public int getFirmware(FirmwareGrade grade)
    {
        // Only the regular grade selects the add-on firmware; every other grade gets the extended
        // add-on firmware.
        return grade == FirmwareGrade.FirmwareGradeRegular ? this.addonFirmware : this.extendedAddonFirmware;
    }

    public List<Integer> getProfileIds()
    {
        synchronized(this.profiles)
        {
            return new ArrayList<Integer>(this.profiles);
        }
    }

    public boolean hasProfiles()
    {
        synchronized(this.profiles)
        {
            return !this.profiles.isEmpty();
        }
    }

    public boolean hasSmartSwitch() {
        return this.hasSmartSwitch;
    }

    public final void clearControls()
    {
        synchronized(this.controls)
        {
            this.controls.clear();
        }

        // Role fields are cleared so they cannot point at controls of the old layout;
        // readOnlyLength is set back to 0 until the importer sets it again.
        this.colorMixer = null;
        this.colorXy = null;
        this.pushControl = null;
        this.relayControl = null;
        this.switchControl = null;
        this.colorSource = null;
        this.firstLightControl = null;
        // Dropping both caches makes getVisibleControls and getDimmerControls rebuild them from
        // the new controls.
        this.visibleControls = null;
        this.dimmerControls = null;
        synchronized(this.lightControls)
        {
            this.lightControls.clear();
        }
        this.timerControl = null;
        this.presetControl = null;
        this.sceneControl = null;
        this.readOnlyLength = 0;
    }

    public final void addControl(FixtureControl control)
    {
        // The key is lowercased and given a '$' prefix, matching the form of the strings table,
        // before the unit and format lookups.
        control.translations = this;
        String baseKey = control.getBaseKey().toLowerCase(Locale.US);
        if(!baseKey.startsWith("$"))
        {
            baseKey = "$" + baseKey;
        }

        String unit = this.getString(baseKey, "unit");
        if(unit != null)
        {
            control.parseUnit(unit);
        }

        // Update format from the fixture settings
        String format = this.getString(baseKey, "format");
        // A format in the strings table takes precedence over the control's own "_format" string;
        // with neither, the control keeps its format.
        if(format == null)
        {
            // If not found, check if the control has its own format value
            format = control.findString("_format");
        }
        if(format != null)
        {
            control.format = format;
        }

        synchronized(this.controls)
        {
            this.controls.add(control);
        }
        // Roles are chosen by type position; a later control of the same type replaces an earlier
        // one in these fields, except that the first light control is kept.
        switch(control.getControlType().ordinal())
        {
            case 1:
                if(this.firstLightControl == null)
                {
                    this.firstLightControl = (DimmerControl) control;
                }
                synchronized(this.lightControls)
                {
                    // The group number is the light's position among the lights, e.g. the third
                    // dimmer gets group 2.
                    control.group = this.lightControls.size();
                    this.lightControls.add(control);
                }
                break;
            case 2:
                this.switchControl = (TemperatureControl) control;
                break;
            case 3:
                this.colorMixer = (RgbControl) control;
                break;
            case 4:
                this.colorXy = (XyAttribute) control;
                break;
            case 5:
                this.colorSource = (ColorSourceControl) control;
                break;
            case 7:
                this.timerControl = (BatteryInfo) control;
                break;
            case 8:
                this.presetControl = (OverheatControl) control;
                break;
            case 9:
                this.sceneControl = (BallastParameter) control;
                break;
            case 10:
                this.pushControl = (VerticalControl) control;
                break;
            case 11:
                this.relayControl = (WhiteControl) control;
                break;
            case 13:
                // Link the sensor controls directly preceding this one to its bit length
                for(int i = this.controls.size()-2; i >= 0; --i)
                {
                    FixtureControl paramControl = this.controls.get(i);
                    if(paramControl != null && paramControl.getControlType() == ControlType.FixtureControlTypeSensor)
                    {
                        SensorParameter params = (SensorParameter)paramControl;
                        SensorGroupValueControl daylight = (SensorGroupValueControl)control;
                        params.bitLength = daylight.bitLength;
                        params.linked = true;
                    }
                    else
                    {
                        break;
                    }
                }

                break;
            case 19:
                this.sensorSettings = (PresenceControl) control;
                break;
            case 20:
                this.remoteSettings = (LuxControl) control;
                break;
            case 21:
                this.thermostatControl = (WhiteColorBalanceControl) control;
                break;
            default:
                break;
        }
    }
}
