/*
 * Models one unit of a lighting network: its configuration, read from JSON by importFrom and
 * written back through the export helpers, and its runtime state, which comes from the air, from
 * the gateway or from local control. Control setters such as dim, setKelvin or setXY copy the
 * current ControlGroup, write one control into the copy and pass it to applyState. applyState
 * normalises the state, records the last on level and the scene, notifies listeners and publishes
 * the state through the session's gateway link. Configuration setters call markChanged, which
 * raises the revision counters and notifies the session. Helpers such as details, DALI links,
 * switch configuration and devices are created on first request and then kept.
 */
package app.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import veldenia.ambi.ui.Casa;
import app.device.Device;
import app.device.DeviceBase;
import app.bluetooth.device.AdvFlag;
import app.bluetooth.device.CpuType;
import veldenia.bus.DaliBus;
import veldenia.bus.DaliGateway;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit implements Fixture2, LevelListener, Displayable {

    /**
     * Owning network session: events, scene, unit and image lookups, and the gateway link all go
     * through it.
     */
    public final app.core.model.Unit session;

    public int deviceId;
    public String uuid;
    /**
     * Counts tunable changes; markChanged raises it, and importFrom sets it to at least 1.
     */
    public int revision;
    public String securityKey;
    public int sequenceCounter;
    public int groupId;
    public int appearance;
    /**
     * While true, markChanged returns at once, so changes made in this state neither raise
     * revisions nor notify anyone.
     */
    public boolean updating;
    public int type;
    /**
     * Read from the "hueID" key on import and only shown by toString here.
     */
    public int hueId;
    public DeviceAddress address;
    public Fixture fixtureType;
    public Fixture secondaryType;
    public boolean online;
    /**
     * A photo replaces the appearance icon; setImage and setSecondaryType clear each other.
     */
    public PhotoImage image;
    public int firmware;
    public String customName;
    //* Last fixture state
    public ControlGroup state;
    //* Last "on" level
    public float lastOnLevel;
    //* State for restoring last "on" level
    public ControlGroup lastOnState;
    public float minOnLevel;
    public float minLevel;
    public float maxLevel;
    public StartupMode startupMode = StartupMode.UnitStartupModeDefault;
    public boolean firmwareAware = true;
    //* Lighting control behaviour
    public ControlBehaviour behaviour = ControlBehaviour.ManualControlBehaviourDefault;
    /**
     * Ordered list in which each entry's index equals its position; importFrom appends to it and
     * resetModes rebuilds exactly four entries.
     */
    public final List<ControlTarget> modes;
    /**
     * setStateFromAir overwrites this with the reported value, and applyState sets it to 3 after a
     * local change; isActive treats 1 as inactive.
     */
    public int priority;
    public Device device;
    public int sceneId;
    public int activeSceneId;

    public boolean selected;
    public CpuType cpu;
    public float gain;
    public int timeout;

    public BeaconConfig beacon;
    public boolean pushButtonToggleDisabled;

    public int configRevision;
    /**
     * Holds parameter values decoded from the last air state. A key is either a control's type
     * name or a CommonParameter key, depending on the control.
     */
    public final Map<Object, Double> parameterValues;
    /**
     * Persisted parameters matched by tag; importFrom may add null entries for malformed JSON
     * items.
     */
    public final List<UnitParameter> parameters;

    public int position;

    public boolean on;
    /**
     * Flag bits reported by the device; hasAdvFlag tests them and setStateFromAir overwrites them.
     */
    public int advStatus;

    public SensorConfig daylightSensor;
    public int linkedSensor;

    /**
     * Four push-button slots; an empty slot holds null and getPushButton supplies a default object
     * that is not stored.
     */
    public final ControlActionDimmer[] buttons;

    public ControlActionSwitch presenceSensor;

    /**
     * Custom labels keyed by control bit offset plus slot; keys from 256 on come from "B" keys on
     * import and are written back as "B" keys.
     */
    public final SparseArray<String> labels;
    public ButtonController switchConfig;

    public ControlAction smartSwitch;
    public RotarySwitch rotarySwitch;
    public UnitDetails unitDetails;

    // added but not yet confirmed by its device (app.core.model.Unit finishUnitAdd)
    public boolean pending;

    // runtime state reported by the gateway, cleared when the network's runtime state is reset
    public boolean active;
    public int runtimeLevel;
    public int runtimeState;
    public int runtimeFlags;
    public byte[] runtimeData;

    /**
     * Defaults: revision 1, unknown CPU, gain 100, maximum level 1, and a placeholder fixture with
     * id 0 until importFrom picks the real fixture type.
     */
    @SuppressLint("UseSparseArrays")
    public Unit(app.core.model.Unit session) {
        labels = new SparseArray<>();
        this.session = session;
        parameters = new ArrayList<>();
        modes = new ArrayList<>();
        fixtureType = new Fixture(session.domain.casa, 0);
        revision = 1;
        cpu = CpuType.CPU_unknown;
        gain = 100f;
        maxLevel = 1f;
        buttons = new ControlActionDimmer[4];
        parameterValues = new HashMap<>();
    }

    /**
     * Returns the label that every unit agrees on for this control and slot, otherwise the
     * fallback name. With two units labelled "Desk" and "Desk" the result is "Desk"; with "Desk"
     * and "Wall" it is the name. A null or empty list, or a null control, also returns the name.
     */
    public static String commonLabel(FixtureControl l, List<Unit> units, int slot, String name) {
        if (units != null && !units.isEmpty() && l != null) {
            String v = units.get(0).labelOr(l, slot, name);
            if (units.size() > 1) {
                for (Unit u : units) {
                    if (!Objects.equals(v, u.labelOr(l, slot, name))) return name;
                }
            }
            return v;
        }
        return name;
    }

    /**
     * Formats a light-sensor reading in which 0 means no value, using the unit's fixture sensor
     * mode; no fixture or lx <= 0 gives empty text. Mode 1 subtracts one and caps at 254, then
     * converts to percent: lx 129 gives "51% [128]" and lx 300 gives "100% [254]". Mode 2 scales
     * against maxLux: with maxLux 1001, lx 501 gives "50%". Any other mode prints lx - 1 as lux,
     * so 101 gives "100 lux".
     */
    public static String formatLevel(int lx, Unit selectedUnit) {
        String v = "";
        Fixture f = selectedUnit != null ? selectedUnit.fixtureType : null;
        if (lx > 0 && f != null) {
            int mode = f.getLightSensorMode();
            if (mode == 1) {
                final int lx2 = lx > 255 ? 254 : lx - 1;
                final int p = lx2 * 100 / 256 + (lx2 > 0 ? 1 : 0);
                v = String.format(Locale.US,"%d%% [%d]", p, lx2);
            } else if (mode == 2) {
                final int lx2 = f.maxLux;
                // Readings at or above maxLux are clamped to 100 before dividing, so a maxLux of 1
                // never reaches the division.
                final int p = (lx >= lx2) ? 100 : Math.round((lx-1) * 100f / (lx2 - 1));
                v = String.format(Locale.US,"%d%%", p);
            } else {
                --lx;
                v = String.format(Locale.US,"%d lux", lx);
            }
        }
        return v;
    }

    @Override
    public boolean getKelvinRange(int[] size) {
        TemperatureControl t = fixtureType.switchControl;
        if (t != null) {
            if (size != null) {
                size[0] = t.minKelvin;
                size[1] = t.maxKelvin;
            }
            return true;
        }
        return false;
    }

    @Override
    public float getAverageLevel() {
        Fixture fixture = fixtureType;
        ControlGroup state = getState();
        float average = 0f;
        int numControls = 0;
        for (FixtureControl j : fixture.getDimmerControls()) {
            long value = j.readBits(state);
            float normalized = j.toNormalized(value);
            average += normalized;
            numControls++;
        }
        return numControls > 0 ? average / (float) numControls : average;
    }

    @Override
    public int getKelvin() {
        TemperatureControl t = fixtureType.switchControl;
        if (t != null) {
            long value = t.readBits(getState());
            return t.fromPercent((int)value);
        }
        return 0;
    }

    @Override
    public boolean hasVertical() {
        return this.fixtureType.pushControl != null;
    }

    @Override
    public float getVerticalLevel() {
        FixtureControl l = fixtureType.pushControl;
        if (l != null) {
            long n = l.readBits(getState());
            return l.toNormalized(n);
        }
        return 0.0f;
    }

    @Override
    public boolean hasThermostat() {
        return fixtureType.thermostatControl != null;
    }

    @Override
    public boolean hasRelay() {
        return fixtureType.relayControl != null;
    }

    /**
     * Applies a locally chosen state only while the unit is active and only when the state or the
     * scene id actually changes. The state is normalised against the fixture before it is stored.
     * The last on level is taken from the new average. The scene is kept only if the unit is
     * online and a scene was given, otherwise it is cleared. Priority is set to 3, listeners are
     * notified, and an online unit then publishes the state.
     */
    public void applyState(ControlGroup w, Scene scene) {
        if (isActive() && w != null) {
            int sceneId2 = 0;
            if (scene != null) sceneId2 = scene.sceneId;
            // Comparing the scene id as well lets reapplying the same state under a different
            // scene still go through.
            if (!Objects.equals(state, w) || sceneId2 != sceneId) {
                ControlGroup applied = fixtureType.getStateOrDefault(w);
                state = applied;
                Log2.debug(String.format(Locale.US,"Unit.setState %s[%d] => sid=%d, state=%s, stvalues={%s}",
                    name(), deviceId, sceneId2, state, fixtureType.describeState(state)));
                setLastOnLevel(getAverageLevel());
                setScene(online && scene != null ? scene.sceneId : 0);
                priority = 3;
                notifyStateChanged();
                if (online) {
                    // a state the device reports meanwhile (GATT callback thread) may already
                    // stand in the field: the gateways send the one applied here
                    session.gatewayLink.publish(this, applied, scene);
                }
            }
        }
    }

    /**
     * True only when the bits under the data mask equal exactly this flag plus the marker, so any
     * other bit set inside the mask makes the test false.
     */
    public final boolean hasAdvFlag(AdvFlag flag) {
        // 0x80 marks unit condition data
        return (advStatus & AdvFlag.ADV_UNIT_ALL_DATA_MASK.value) == (flag.value | 0x80);
    }

    /**
     * The single path by which configuration changes reach the session. notify raises
     * unitWasChanged for listeners. tunables raises both revision counters, and once revision
     * reaches 2000 the session's generation is bumped. The session is told of the change in every
     * case unless updating is set.
     */
    public void markChanged(boolean tunables, boolean notify) {
        if (updating) return;
        if (notify) session.dispatchEvent(NetworkEvent.unitWasChanged, this);
        if (tunables) {
            ++revision;
            ++configRevision;
            if (revision >= 2000) session.bumpGeneration();
        }
        session.notifyChanged();
    }

    /**
     * Creates the DALI bus for this unit's stored details the first time it is needed, and only
     * when the details' fixture mode contains "DALI" but not "DALI Gateway"; those gateway modes
     * go to getDaliGateway instead. The bus is cached in the DetailsStore. Without details or a
     * store the result is null.
     */
    public DaliBus getDaliLink() {
        UnitDetails details = getDetails();
        if (details != null) {
            DetailsStore store = details.data;
            if (store != null) {
                if (store.daliBus == null) {
                    Fixture f = store.details.unit.fixtureType;
                    if (f != null) {
                        String mode = f.mode;
                        if (mode != null && mode.contains("DALI") && !mode.contains("DALI Gateway")) {
                            store.daliBus = new DaliBus(store.details);
                        }
                    }
                }
                return store.daliBus;
            }
        }
        return null;
    }

    /**
     * A fixture with presetControl reports its status as an index into TemperatureStatus.ALL, and
     * an out-of-range index counts as normal. Fixtures without that control fall back to the
     * overheated advertising flag.
     */
    public TemperatureStatus getTemperatureStatus() {
        TemperatureStatus status;
        FixtureControl p = fixtureType.presetControl;
        if (p != null) {
            int n = (int) p.readBits(state);
            if (n >= 0 && n < TemperatureStatus.ALL.length) return TemperatureStatus.ALL[n];
            status = TemperatureStatus.TemperatureStatusNormal;
        } else {
            status = hasAdvFlag(AdvFlag.ADV_UNIT_OVERHEATED) ?
                    TemperatureStatus.TemperatureStatusIsOverheated : TemperatureStatus.TemperatureStatusNormal;
        }
        return status;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    /**
     * Hands the level straight to the gateway link; the unit's own state is not updated here.
     */
    public void sendLevel(int targetLevel, boolean isCommandAcknowledged) {
        session.gatewayLink.sendLevel(this, targetLevel, isCommandAcknowledged);
    }

    @Override
    public float getColorBalance() {
        FixtureControl t = fixtureType.thermostatControl;
        if (t != null) {
            long n = t.readBits(getState());
            return t.toNormalized(n);
        }
        return 0.5f;
    }

    public int getSensorValue() {
        // Raw integer value of the remoteSettings control in the current state, 0 without that
        // control.
        FixtureControl control = fixtureType.remoteSettings;
        if (control != null) {
            long value = control.readBits(getState());
            return (int) value;
        }
        return 0;
    }

    /**
     * Takes a state reported by the device and overwrites the local state, priority, online and on
     * flags without the active check that applyState makes, and without publishing. An advStatus
     * of 256 leaves the stored status unchanged. The scene is cleared while offline. It then
     * decodes parameter values from the new state into parameterValues and notifies listeners.
     */
    public void setStateFromAir(ControlGroup w, int sceneId, boolean online, boolean on, int priority, int advStatus) {
        ControlGroup w1 = fixtureType.getStateOrDefault(w);
        // getStateOrDefault may yield null; nothing is changed then.
        if (w1 == null) return;
        Log2.debug(String.format(Locale.US,"Unit.setStateFromAir %s[%d] => sid=%d, on=%s, online=%s, pri=%d, con=%d, state=%s, stvalues={%s}",
            name(), deviceId, sceneId, on, online, priority, advStatus, w1, fixtureType.describeState(w1)));
        state = w1;
        this.priority = priority;
        this.online = online;
        this.on = on;
        if (advStatus != 256) this.advStatus = advStatus;
        setScene(online ? sceneId : 0);
        setLastOnLevel(getAverageLevel());
        for (FixtureControl l : fixtureType.getControls()) {
            Object key;
            double val;
            // control types are matched by their ordinal
            switch (l.getControlType().ordinal()) {
                case 6:
                case 7:
                case 9:
                case 20:
                case 21: {
                    key = l.getTypeName();
                    val = l.readBits(w1);
                    break;
                }
                // The preceding sensor group control's value picks, counting from 1, one of the
                // controls between it and this one. For example, with the group at list index 3
                // and this control at index 7, count is 3, and a group value of 2 selects the
                // parameter at index 5. A value of 0 or above count stores nothing. Only the
                // nearest preceding group is consulted, and a control missing from the list yields
                // index -1, so the search never starts.
                case 13: {
                    // value of the sensor selected by the preceding sensor group control
                    SensorGroupControl control = (SensorGroupControl) l;
                    List<FixtureControl> list = control.getTranslations().getControls();
                    int end = list.indexOf(control);
                    CommonParameter param = null;
                    double value = 0.0;
                    int start = end;
                    while (start > 0) {
                        start--;
                        if (list.get(start).getControlType() == ControlType.FixtureControlTypeSensorGroup) {
                            int sensorIndex = (int) list.get(start).readBits(w1);
                            int count = end - start - 1;
                            if (sensorIndex > 0 && sensorIndex <= count) {
                                long bits = control.readBits(w1);
                                Log2.debug(control + " sensorindex=" + sensorIndex + " count=" + count
                                        + " endIndex=" + end + " value=" + bits);
                                param = (CommonParameter) list.get(start + sensorIndex);
                                value = param.toValue(bits);
                            }
                            break;
                        }
                    }
                    if (param != null) {
                        parameterValues.put(param.key, value);
                    }
                    // The value has already been stored under the selected parameter's key, so the
                    // shared put after the switch is skipped.
                    continue;
                }
                case 14: {
                    CommonParameter control = (CommonParameter) l;
                    // Hidden parameters are never placed into parameterValues.
                    if (control.hidden) continue;
                    key = control.key;
                    val = control.toValue(control.readBits(w1));
                    break;
                }
                default: {
                    continue;
                }
            }
            parameterValues.put(key, val);
        }
        notifyStateChanged();
    }

    @Override
    public int getCurrentLevel() {
        return fixtureType.colorFor(getState(), this, 1f);
    }

    /**
     * A change of the online flag notifies listeners. Going offline clears the scene even when the
     * unit was already offline.
     */
    public void setOnline(boolean online) {
        if (this.online != online) {
            Log2.debug(new StringBuilder().append("Set unit ONLINE=").append(online).append(" ").append(this).toString());
            this.online = online;
            notifyStateChanged();
        }
        if (!online) setScene(0);
    }

    /**
     * Both scenes are looked up before the id is overwritten, and refreshed after it, so each
     * re-evaluates its enabled state against the new id. sceneId and activeSceneId are always set
     * together here.
     */
    public final void setScene(int sceneId2) {
        if (this.sceneId != sceneId2) {
            final Scene oldScene = session.findSceneById(this.sceneId);
            final Scene newScene = session.findSceneById(sceneId2);
            this.sceneId = sceneId2;
            activeSceneId = sceneId2;
            if (oldScene != null) oldScene.refreshEnabled();
            if (newScene != null) newScene.refreshEnabled();
        }
    }

    /**
     * A changed smart switch is a tunable change but raises no unitWasChanged event.
     */
    public void setSmartSwitch(ControlAction s) {
        if (!Objects.equals(smartSwitch, s)) {
            smartSwitch = s;
            Log2.debug(this + " setSmartSwitch " + smartSwitch);
            markChanged(true, false);
        }
    }

    /**
     * Looks up the label at slot plus the control's bit offset: with bitOffset 8 and slot 1 the
     * key is 9. A missing or blank label falls back to name.toString(), so name must not be null
     * in that case. A null control gives empty text.
     */
    public final String labelOr(FixtureControl l, int slot, Object name) {
        if (l != null) {
            slot += l.bitOffset;
            final String v = labels.get(slot);
            return !UiUtils.hasText(v) ? name.toString() : v;
        }
        return "";
    }

    @Override
    public void dim(float level) {
        ControlGroup state = getState();
        if (state == null) return;
        ControlGroup w = state.copy();
        for (FixtureControl l : fixtureType.getDimmerControls()) {
            boolean b = l.getControlType() == ControlType.FixtureControlTypeDimmer;
            if (!b && l.getMaxValue() == 1L) {
                l.writeValue(level > 0f ? 1 : 0, w);
            } else {
                l.writeValue((int)(l.getMaxValue() * level), w);
            }
        }
        applyState(w, null);
    }

    @Override
    public String getDescription() {
        return null;
    }

    public ControlGroup getState() {
        // Normalises the stored state against the fixture and writes the result back, so each read
        // may replace the field.
        return state = fixtureType.getStateOrDefault(state);
    }

    @Override
    public String getLabel() {
        return null;
    }

    /**
     * NameRef defers the control's subtitle until labelOr actually needs a fallback.
     */
    public String getLabelOf(FixtureControl l) {
        return labelOr(l, 0, new NameRef(l));
    }

    /**
     * Fallback name that produces the control's title only when converted to text; empty for a
     * null control.
     */
    public static final class TypeRef {
        public final FixtureControl control;

        public TypeRef(FixtureControl control) {
            this.control = control;
        }

        @Override
        public String toString() {
            return control != null ? control.getTitle() : "";
        }
    }

    /**
     * Fallback name that produces the control's subtitle only when converted to text; empty for a
     * null control.
     */
    public static final class NameRef {
        public final FixtureControl control;

        public NameRef(FixtureControl control) {
            this.control = control;
        }

        @Override
        public String toString() {
            return control != null ? control.getSubtitle() : "";
        }
    }

    /**
     * Returns the fixture's translation of v, or null when nothing was translated. A result that
     * is the same String instance as v counts as untranslated, because the references are
     * compared, not the contents.
     */
    public String translate(String v) {
        final Fixture f = fixtureType;
        final String v2 = f != null ? f.resolve(v) : null;
        return v2 != v ? v2 : null;
    }

    @Override
    public String resolveLabel(String v, int resId, Casa casa) {
        final Fixture f = fixtureType;
        if (f != null) {
            final String v2 = f.resolve(v);
            if (v2 != v) return v2;
        }
        return resId > 0 ? UiUtils.getString(casa, resId) : v;
    }

    @Override
    public String name() {
        String name = customName;
        if (name == null || name.isEmpty()) name = getDefaultName();
        return name;
    }

    public final String getDefaultName() {
        // The appearance type, when set, wins over the functional fixture type.
        Fixture f = secondaryType;
        return f != null ? f.model : fixtureType.model;
    }

    @Override
    public List<Unit> getUnits() {
        List<Unit> u = new ArrayList<>();
        u.add(this);
        return u;
    }

    public boolean isLuminaire() {
        return fixtureType.isLuminaire();
    }

    public Bitmap getBitmap() {
        // A photo takes precedence; otherwise the appearance fixture's icon is loaded once and
        // then reused.
        if (image != null) {
            return image.getPlaceholder();
        }
        Fixture fixture = secondaryType;
        if (fixture != null) {
            if (fixture.icon == null) fixture.loadIcon();
            return fixture.icon;
        }
        return null;
    }

    /**
     * Rebuilds the unit from its stored JSON; a null object changes nothing. The order matters:
     * the fixture types must be chosen before lastOnState, the default-name check and the
     * smart-switch default, because each of these reads them. Counters that are missing or 0
     * become 1. The CPU index defaults to 2 when the key is absent. Missing sub-objects reset push
     * buttons, rotary switch, presence sensor, switch configuration and daylight sensor. Modes are
     * appended, not cleared.
     */
    public void importFrom(JSONObject j) {
        if (j == null) return;
        String s = j.optString("image", null);
        deviceId = j.optInt("deviceID");
        String s2 = j.optString("uuid", null);
        if (s2 != null) uuid = s2;
        hueId = j.optInt("hueID");
        groupId = j.optInt("groupID");
        image = session.findImageByKey(s);
        if (image != null) image.owner = session;
        address = DeviceAddress.parse(j.optString("address", null));
        int cpuIndex = j.optInt("cpu", 2);
        cpu = cpuIndex >= 0 && cpuIndex < CpuType.ALL.length ? CpuType.ALL[cpuIndex] : CpuType.CPU_unknown;
        type = j.optInt("type");
        appearance = j.optInt("appearance");
        position = j.optInt("position");
        configRevision = j.optInt("configRevision");
        if (configRevision == 0) configRevision = 1;
        revision = j.optInt("revision");
        if (revision == 0) revision = 1;
        firmware = UiUtils.toFirmwareInt(j.opt("firmware"));
        customName = j.optString("name", null);
        if (customName != null && customName.isEmpty()) customName = null;
        securityKey = j.optString("securityKey", null);
        sequenceCounter = j.optInt("sequenceCounter");
        // In demo sessions with firmwareAware set, fixtures come from the static FixtureFactory;
        // otherwise they come from the session's domain catalogue.
        if (session.isDemo() && firmwareAware) {
            fixtureType = FixtureFactory.getFixture(type, session.domain.casa);
            if (appearance > 0)
                secondaryType = FixtureFactory.getFixture(appearance, session.domain.casa);
        } else {
            fixtureType = session.domain.getFixture(type);
            if (appearance > 0) secondaryType = session.domain.getFixture(appearance);
        }
        lastOnState = getFixtureType().getDefaultState();

        // A stored name equal to the default model name is dropped, so name() keeps following the
        // model.
        if (Objects.equals(customName, getDefaultName())) {
            customName = null;
        }
        final JSONArray sa = j.optJSONArray("modes");
        if (sa != null) {
            ControlTarget m;
            for (int i = 0, oo = sa.length(); i < oo; ++i) {
                m = new ControlTarget();
                // The index is taken from the current list size, so modes already present shift
                // the new entries' indices; only the entry with index 0 starts enabled.
                m.index = modes.size();
                final JSONObject mo = sa.optJSONObject(i);
                if (mo != null) {
                    m.name = mo.optString("name", null);
                    m.cycle = mo.optBoolean("cycle");
                    m.group = ControlGroup.parse(mo.optString("state", null));
                }
                if (m.index == 0) m.setEnabled(true);
                modes.add(m);
                m.setNameKey(String.format(Locale.US,"unit_mode%d", m.index + 1));
                m.unit = this;
            }
        }
        // A stored smartSwitch object wins. Its type is then mapped from an action index through
        // SmartSwitchAction to a control action type. Without it, an "actionConfig" index with its
        // "actions" array is used. Failing both, luminaires default to dim-and-save and everything
        // else to none.
        JSONObject jo = j.optJSONObject("smartSwitch");
        if (jo != null) {
            smartSwitch = new ControlAction(this);
            smartSwitch.fromJson(jo);
            smartSwitch.type = ControlAction.toControlType(SmartSwitchAction.fromIndex(smartSwitch.type.ordinal()));
        } else {
            SmartSwitchAction ss;
            final int actionConfig = j.optInt("actionConfig", -1);
            if ((ss = SmartSwitchAction.fromIndex(actionConfig)) != null) {
                ControlActionType ssat = ControlAction.toControlType(ss);
                smartSwitch = new ControlAction(this, ssat);
                smartSwitch.scenesJson = j.optJSONArray("actions");
            } else {
                ControlActionType ssat = ControlActionType.ControlActionTypeNone;
                if (fixtureType.isLuminaire()) {
                    ss = SmartSwitchAction.SmartSwitchDimAndSave;
                    ssat = ControlAction.toControlType(ss);
                }
                smartSwitch = new ControlAction(this, ssat);
            }
        }
        // push buttons
        JSONObject pjo;
        for (int i = 0; i < buttons.length; ++i) {
            // Keys are "pushButton" for the first slot and "pushButton2" to "pushButton4" for the
            // rest; an absent or empty object leaves the slot null.
            pjo = j.optJSONObject(new StringBuilder().append("pushButton").append(i > 0 ? i + 1 : "").toString());
            buttons[i] = null;
            if (pjo != null && pjo.length() > 0) {
                buttons[i] = new ControlActionDimmer(this);
                buttons[i].fromJson(pjo);
            }
        }
        pushButtonToggleDisabled = j.optBoolean("pushButtonToggleDisabled");

        pjo = j.optJSONObject("rotarySwitch");
        if (pjo != null) {
            rotarySwitch = new RotarySwitch(this);
            rotarySwitch.fromJson(pjo);
        } else {
            rotarySwitch = null;
        }

        pjo = j.optJSONObject("presenceSensor");
        presenceSensor = null;
        if (pjo != null) {
            presenceSensor = new ControlActionSwitch(this);
            presenceSensor.fromJson(pjo);
        }

        switchConfig = null;
        pjo = j.optJSONObject("switchConfig");
        if (pjo != null) {
            switchConfig = new ButtonController(getCasa(), this);
            JSONArray b;
            // Extended-grade sessions store generic switch actions under "switches". Other grades
            // store numbered button bindings under "buttons", plus the exclusiveScenes flag.
            if (session.grade == FirmwareGrade.FirmwareGradeExtended) {
                b = pjo.optJSONArray("switches");
                if (b != null) {
                    final int o = b.length();
                    if (o > 0) {
                        for (int i = 0; i < o; i++) {
                            JSONObject bjo = b.optJSONObject(i);
                            ControlAction sw = new ControlAction(this);
                            sw.fromJson(bjo);
                            switchConfig.switches.add(sw);
                        }
                    }
                }
            } else {
                b = pjo.optJSONArray("buttons");
                if (b != null) {
                    final int o = b.length();
                    if (o > 0) {
                        for (int i = 0; i < o; i++) {
                            JSONObject bjo = b.optJSONObject(i);
                            final ButtonBinding button;
                            if (bjo != null) {
                                button = new ButtonBinding(getCasa(), switchConfig);
                                button.type = bjo.optInt("type", 0);
                                int action = bjo.optInt("action", 0);
                                ButtonAction buttonAction;
                                // For example, action 66 becomes a control-unit-element action
                                // with value 2; an index outside ButtonActionType.ALL becomes no
                                // action.
                                if (action >= 64) {
                                    // actions from 64 on address a control unit element
                                    buttonAction = new ButtonAction(ButtonActionType.ButtonActionControlUnitElementFirmware);
                                    action -= 64;
                                    buttonAction.value = action;
                                } else {
                                    buttonAction = new ButtonAction(action >= 0 && action < ButtonActionType.ALL.length ?
                                            ButtonActionType.ALL[action] : ButtonActionType.ButtonActionNone);
                                }
                                button.action = buttonAction;
                                button.target = bjo.optInt("target");
                            } else {
                                button = null;
                            }
                            if (button != null) {
                                switchConfig.buttons.add(button);
                            }
                        }
                    }
                }
                switchConfig.exclusiveScenes = pjo.optBoolean("exclusiveScenes");
            }
            // longPressAllOff defaults to true but is always forced off for faceplate fixtures.
            switchConfig.longPressAllOff = pjo.optBoolean("longPressAllOff", true);
            switchConfig.toggleDisabled = pjo.optBoolean("toggleDisabled");
            if (fixtureType.isDolphinFaceplate()) {
                switchConfig.longPressAllOff = false;
            }
        }

        daylightSensor = null;
        final JSONObject ds = j.optJSONObject("daylightSensor");
        if (ds != null) {
            daylightSensor = new SensorConfig();
            // Sensitivity and tolerance default to 5 when absent; the offset is read from the
            // "calibration" key.
            daylightSensor.sensitivity = (float) ds.optDouble("sensitivity", 5.0);
            daylightSensor.tolerance = (float) ds.optDouble("tolerance", 5.0);
            daylightSensor.offset = ds.optInt("calibration");
        }
        linkedSensor = j.optInt("linkedSensor");

        // -1 marks a missing gain, which keeps the current value (100 from the constructor).
        final float gain2 = (float) j.optDouble("gain", -1.0);
        if (gain2 != -1f) gain = gain2;
        // A missing key gives index 0; an out-of-range index leaves startupMode null.
        final int startupModeIndex = j.optInt("startupMode");
        startupMode = startupModeIndex >= 0 && startupModeIndex < StartupMode.ALL.length ?
                StartupMode.ALL[startupModeIndex] : null;
        minOnLevel = (float)j.optDouble("minOnLevel", 0);
        minLevel = (float)j.optDouble("minLevel", 0);
        maxLevel = (float)j.optDouble("maxLevel", 1);
        behaviour = ControlBehaviour.fromInt(j.optInt("behaviour"));
        timeout = j.optInt("timeout");

        beacon = BeaconConfig.fromJson(j.optJSONObject("beacon"));

        // fixture parameters
        parameters.clear();
        // Each array item becomes a parameter built from its tag and normalised value; a
        // non-object item adds null, which keeps positions in the list.
        final JSONArray pa = j.optJSONArray("parameters");
        if (pa != null) {
            final int oo = pa.length();
            if (oo > 0) {
                for (int i = 0; i < oo; ++i) {
                    final JSONObject po = pa.optJSONObject(i);
                    parameters.add(po != null ?
                            new UnitParameter(this, po.optInt("tag"), UiUtils.normalizeValue(po.optString("value", null))) : null);
                }
            }
        }
        // labels
        pjo = j.optJSONObject("labels");
        labels.clear();
        if (pjo != null) {
            final Iterator<String> keys = pjo.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final String value = pjo.optString(key);
                // Only keys starting with N or B followed by a number are kept: "N5" becomes slot
                // 5 and "B5" becomes slot 261. Other keys, and keys whose rest is not a number,
                // are skipped silently.
                if (key != null && !key.isEmpty() && (key.charAt(0) == 'N' || key.charAt(0) == 'B') && value != null) {
                    try {
                        int index = Integer.parseInt(key.substring(1));
                        if (key.charAt(0) == 'B') {
                            labels.put(index + 256, value);
                        } else {
                            labels.put(index, value);
                        }
                        Log2.debug(new StringBuilder().append(this).append(" importLabels ikey=").append(index)
                                .append(" value=").append(value).toString());
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        // runtime state
        pjo = j.optJSONObject("runtime");
        // The same three fields that exportRuntime writes under "runtime".
        if (pjo != null) {
            state = ControlGroup.parse(pjo.optString("state", null));
            online = pjo.optBoolean("online");
            sceneId = pjo.optInt("scene");
            activeSceneId = sceneId;
        }
        // unit details
        final UnitDetails details = getDetails();
        if (details != null) {
            details.unit = this;
            Log2.debug(new StringBuilder().append("[import] UNIT Details = ").append(details.getJson()).toString());
            final DaliGateway dg = getDaliGateway();
            if (dg != null) {
                dg.loadJson(j.optJSONObject("daliGateway"));
            }
        }
    }

    /**
     * Writes the current state encoding, online flag, scene id and device text under "runtime";
     * importFrom reads back the first three only.
     */
    public void exportRuntime(JSONObject json) throws JSONException {
        JSONObject export = new JSONObject();
        export.put("state", state != null ? state.encode() : "");
        export.put("online", online);
        export.put("scene", sceneId);
        export.put("device", device != null ? device.toString() : "");
        json.put("runtime", export);
    }

    /**
     * Counterpart of getDaliLink for fixture modes containing "DALI Gateway". The gateway is
     * created once per DetailsStore and cached there; without details data the result is null.
     */
    public DaliGateway getDaliGateway() {
        final UnitDetails details = getDetails();
        final DetailsStore c = details != null ? details.data : null;
        if (c != null) {
            if (c.daliGateway == null) {
                Unit u1 = c.details.unit;
                Fixture f = u1 != null ? u1.fixtureType : null;
                String mode = f != null ? f.mode : null;
                if (mode != null && mode.contains("DALI Gateway")) {
                    c.daliGateway = new DaliGateway(c.details);
                }
            }
            return c.daliGateway;
        } else {
            return null;
        }
    }

    @Override
    public void reset() {}

    public Fixture getFixtureType() {
        return fixtureType;
    }

    /**
     * Faceplate fixtures with an appearance take their button layout from the appearance type.
     */
    public List<SceneButton> getFixtures() {
        return fixtureType.isDolphinFaceplate() && secondaryType != null ?
                secondaryType.getButtons() : fixtureType.getButtons();
    }

    public Casa getCasa() {
        return session.domain.casa;
    }

    public Bitmap getImageOrDefault() {
        Bitmap b = getBitmap();
        if (b != null) return b;
        return fixtureType.getIcon();
    }

    @Override
    public void restoreLevel() {
        if (!isActive()) return;
        SignalInfo si = session.settings != null ? session.settings.controlOptions : null;
        if (!(si != null ? si.useLastLevels : true)) {
            dim(1f);
            return;
        }
        if (fixtureType.getDimmerControls().size() > 1) {
            session.gatewayLink.scheduleApply(this);
        } else if (lastOnLevel > 0) {
            float level = lastOnLevel;
            if (startupMode == StartupMode.UnitStartupModeLast) level = Math.max(level, minOnLevel);
            dim(level);
        } else {
            session.gatewayLink.scheduleApply(this);
        }
    }

    @Override
    public PointF getCenter() {
        XyAttribute af = fixtureType.colorXy;
        if (af != null) {
            int xy = (int) af.readBits(getState());
            return af.decodeXy(xy);
        }
        return new PointF(0.375f, 0.375f);
    }

    @Override
    public void setXY(float x, float y) {
        if (fixtureType.colorXy != null) {
            ControlGroup w = getState();
            w = fixtureType.applyXy(x, y, w);
            applyState(w, null);
        }
    }

    @Override
    public void setColorBalance(float v) {
        FixtureControl intensityControl = fixtureType.thermostatControl;
        final ControlGroup state2 = getState();
        if (intensityControl != null && state2 != null) {
            ControlGroup w = state2.copy();
            intensityControl.writeValue(intensityControl.toRaw(v), w);
            applyState(w, null);
        }
    }

    /**
     * Creates a base device wrapper on first use, so the result is never null; the field itself
     * may still be null before the first call.
     */
    public Device getDevice() {
        if (device == null) device = new DeviceBase(this);
        return device;
    }

    /**
     * The CPU type always follows the device, with a null device giving unknown, and listeners are
     * told of each change.
     */
    public void setDevice(Device device2) {
        if (device2 != device) {
            device = device2;
            cpu = device != null ? device.getCpuType() : CpuType.CPU_unknown;
            notifyStateChanged();
        }
    }

    public DeviceAddress getAddress() {
        return address;
    }

    /**
     * Address and device id changes mark the session changed but raise neither revisions nor
     * events.
     */
    public void setAddress(DeviceAddress a) {
        if (!Objects.equals(a, address)) {
            address = a;
            markChanged(false, false);
        }
    }

    public void setDeviceId(int id) {
        if (id != deviceId) {
            deviceId = id;
            markChanged(false, false);
        }
    }

    /**
     * Setting the default model name stores null, so the unit keeps following its model name; a
     * real change notifies listeners but raises no revision.
     */
    public void setName(String value) {
        if (value != null && value.equals(getDefaultName())) value = null;
        if (!Objects.equals(value, customName)) {
            customName = value;
            markChanged(false, true);
        }
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public void setPosition(int position2, boolean tunables) {
        if (position2 != position) {
            position = position2;
            if (tunables) markChanged(false, false);
        }
    }

    @Override
    public void setColor(int index) {
        FixtureControl c = fixtureType.getColorControl();
        if (c != null) {
            ControlGroup w = getState();
            w = fixtureType.applyColor(index, this, w);
            applyState(w, null);
        }
    }

    @Override
    public ColorMode getColorSupport() {
        ColorMode r = ColorMode.ColorSupportNone;
        if (fixtureType.colorMixer != null) r = ColorMode.values()[1];
        if (fixtureType.colorXy != null) r = ColorMode.values()[r.ordinal() | 2];
        return r;
    }

    @Override
    public void setKelvin(int temperature) {
        Fixture f = fixtureType;
        if (f.switchControl != null) {
            ControlGroup state = getState();
            if (f.switchControl != null && state != null) {
                ControlGroup w = state.copy();
                int raw = f.switchControl.toPercent(temperature);
                f.switchControl.writeValue(raw, w);
                if (f.colorSource != null) {
                    f.colorSource.writeValue(ColorSource.FixtureColorSourceTemperature.ordinal(), w);
                }
                state = w;
            }
            applyState(state, null);
        }
    }

    @Override
    public void setBrightness(float v) {
        FixtureControl relayControl = fixtureType.relayControl;
        ControlGroup state = getState();
        if (relayControl != null && state != null) {
            ControlGroup w = state.copy();
            relayControl.writeValue(relayControl.toRaw(v), w);
            if (fixtureType.colorSource != null && fixtureType.colorMixer != null) {
                fixtureType.colorSource.writeValue(ColorSource.FixtureColorSourceRGB.ordinal(), w);
            }
            applyState(w, null);
        }
    }

    @Override
    public float getBrightness() {
        FixtureControl l = fixtureType.relayControl;
        if (l != null) {
            long n = l.readBits(getState());
            return l.toNormalized(n);
        }
        return 0.0f;
    }

    @Override
    public void setVerticalLevel(float v) {
        FixtureControl level = fixtureType.pushControl;
        ControlGroup state = getState();
        if (level != null && state != null) {
            ControlGroup w = state.copy();
            level.writeValue(level.toRaw(v), w);
            applyState(w, null);
        }
    }

    /**
     * Computes a display colour. With a temperature source, read from the colour source control or
     * implied by switchControl alone, the kelvin value is converted directly. Otherwise the
     * fixture colour is blended toward white with weights k and s.
     */
    public int getColor() {
        Fixture f = fixtureType;
        ControlGroup w = getState();
        ColorSource source = null;
        FixtureControl t = f.colorSource;
        if (t != null) {
            int ci = (int) t.readBits(w);
            if (ci >= 0 && ci < ColorSource.ALL.length) source = ColorSource.ALL[ci];
        } else if (f.switchControl != null) {
            source = ColorSource.FixtureColorSourceTemperature;
        }
        if (source == ColorSource.FixtureColorSourceTemperature) {
            TemperatureControl tc = f.switchControl;
            if (tc != null) {
                int tp = (int) tc.readBits(w);
                return UiUtils.kelvinToColor(f.switchControl.fromPercent(tp), 1f);
            }
        }
        // With thermostatControl, a balance at or below 0.5 gives k = 2 * balance and s = 1, and
        // above it gives s = 2 * (1 - balance) and k = 1. Each channel becomes (c * k / 255 + s) /
        // (k + s) * 255: at balance 0.75, red 0 turns into 85, and at balance 0 every channel is
        // 255. Without it, s is the relay brightness and k is 1, and an s of 0 leaves the colour
        // unchanged.
        float k, s;
        if (f.thermostatControl != null) {
            float ct = getColorBalance();
            if (ct <= 0.5f) {
                k = ct * 2f;
                s = 1f;
            } else {
                s = (1f - ct) * 2f;
                k = 1f;
            }
        } else {
            if (f.relayControl != null) {
                s = getBrightness();
            } else {
                s = 0f;
            }
            k = 1f;
        }
        int color = f.colorFor(w, this, 1f);
        if (s != 0f) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int a = Color.alpha(color);
            final float ds = k + s;
            r = (int)Math.round((r * k / 255f + s) / ds * 255.0);
            g = (int)Math.round((g * k / 255f + s) / ds * 255.0);
            b = (int)Math.round((k * b / 255f + s) / ds * 255.0);
            color = Color.argb(a & 255,r & 255,g & 255,b & 255);
        }
        return color;
    }

    /**
     * Tells listeners that the unit changed, without marking the network changed.
     */
    public void notifyChanged() {
        session.dispatchEvent(NetworkEvent.unitWasChanged, this);
    }

    /**
     * Units that light: luminaires and drivers, and anything with a dimmer. These get a cell in
     * the lamp grid.
     */
    public boolean isSwitchable() {
        // hasSensor here means the fixture has a first light control.
        return fixtureType.isLuminaire() || hasSensor();
    }

    public boolean isTemperatureOk() {
        return getTemperatureStatus() == TemperatureStatus.TemperatureStatusNormal;
    }

    /**
     * Whether the device has firmware, addon or vendor firmware waiting.
     */
    public boolean isUpdatable() {
        Device d = device;
        return d != null && (d.needsFirmwareUpdate() || d.needsAddonUpdate() || d.needsVendorFirmwareUpdate());
    }

    /**
     * The device no longer belongs to the unit once it is unpaired.
     */
    public void onUnpaired() {
        setDevice(null);
    }

    /**
     * The device that is being added for the unit; null ends the adding.
     */
    public void setPendingDevice(Device device2) {
        setDevice(device2);
    }

    /**
     * Takes the CPU type from the device again and tells listeners.
     */
    public void refreshDevice() {
        Device d = device;
        if (d != null) {
            cpu = d.getCpuType();
            notifyStateChanged();
        }
    }

    /**
     * Another unit has taken this unit's device: the unit keeps neither its address nor its
     * device.
     */
    public void detach() {
        setAddress(null);
        setDevice(null);
    }

    /**
     * Adds the runtime state and the stored details to the unit's entry of a diagnostic export.
     */
    public void addDiagnostics(JSONObject json) {
        try {
            exportRuntime(json);
            UnitDetails details = getDetails();
            if (details != null) {
                json.put("details", details.getJson());
            }
        } catch (JSONException e) {
            Log2.error(this + " addDiagnostics: " + e, e);
        }
    }

    /**
     * Drops the unit's device link; a unit made from a fixture template starts without one.
     */
    public void release() {
        setDevice(null);
    }

    /**
     * Raw value of the control at this bit offset, 0 when there is none.
     */
    public float getControlValue(int bitOffset) {
        // Returns the raw bit value as a float, not a normalised one.
        FixtureControl c = fixtureType.getControlAtOffset(bitOffset);
        return c != null ? c.readBits(getState()) : 0;
    }

    /**
     * The battery level in percent as text ("80%"), null without a battery control.
     */
    public String getBatteryStatus() {
        BatteryInfo b = fixtureType.timerControl;
        if (b == null) {
            return null;
        }
        // Rounds to whole percent, so a normalised 0.756 shows as 76%.
        return String.format(Locale.US, "%d%%", Math.round(b.toNormalized(b.readBits(getState())) * 100f));
    }

    /**
     * Raises unitStateWasChanged, which is separate from the unitWasChanged event of notifyChanged
     * and markChanged.
     */
    public void notifyStateChanged() {
        session.dispatchEvent(NetworkEvent.unitStateWasChanged, this);
    }

    @Override
    public void toggle() {
        if (getAverageLevel() > 0f) {
            dim(0f);
        } else {
            restoreLevel();
        }
    }

    /**
     * Levels of 0 and below are ignored, so switching off keeps the previous last on level. The
     * state snapshot is a copy taken only while the current average is above 0; a null state falls
     * back to the fixture default.
     */
    public void setLastOnLevel(float f) {
        if (f > 0) {
            lastOnLevel = f;
            ControlGroup w = getState();
            if (getAverageLevel() > 0f) {
                lastOnState = w != null ? w.copy() : fixtureType.getDefaultState();
            }
            Log2.debug(String.format(Locale.US,"Last ON level %.1f, state %s", lastOnLevel, lastOnState));
        }
    }

    /**
     * Non-positive firmware values are ignored.
     */
    public void setFirmware(int firmware2) {
        if (firmware2 > 0 && firmware2 != firmware) {
            firmware = firmware2;
        }
    }

    /**
     * When a unit moves from one positive group to another, every unit's group-type parameters
     * that point at the old id are rewritten. For example, moving from 3 to 5 turns "3" into "5".
     * Moving to or from 0 leaves parameters alone. Only a manager session marks the change, and
     * only when tunables is set.
     */
    public void setGroup(int groupId2, boolean tunables) {
        if (groupId != groupId2) {
            if (groupId > 0 && groupId2 > 0) {
                for (Unit n : session.getUnits()) {
                    n.updateParameter(ParameterValueType.ParameterValueTypeGroup, groupId, Integer.toString(groupId2));
                }
            }
            groupId = groupId2;
            if (tunables && session.isManager()) markChanged(true, false);
        }
    }

    /**
     * Choosing an appearance clears the photo. On faceplate fixtures, bindings for button indices
     * from the appearance's button count up to 3 are dropped: an appearance with two buttons loses
     * bindings 2 and 3. This is a tunable change and notifies listeners; other fixtures only
     * notify.
     */
    public void setSecondaryType(Fixture fixture) {
        if (secondaryType != fixture) {
            secondaryType = fixture;
            appearance = fixture != null ? fixture.id : 0;
            if (appearance > 0) setImage(null);
            if (fixtureType.isDolphinFaceplate()) {
                final ButtonController cc = getSwitchConfig();
                boolean dirty = false;
                // drop bindings of buttons the faceplate does not have
                for (int fs = getFixtures().size(); fs < 4; fs++) {
                    final Object p;
                    final List<?> list;
                    if (cc.unit.session.grade == FirmwareGrade.FirmwareGradeExtended) {
                        p = cc.findSwitch(fs, false);
                        if (p == null) continue;
                        list = cc.switches;
                    } else {
                        p = cc.findButton(fs, false);
                        if (p == null) continue;
                        list = cc.buttons;
                    }
                    list.remove(p);
                    dirty = true;
                }
                if (dirty) {
                    final Unit u = cc.unit;
                    u.switchConfig = cc;
                    u.markChanged(true, false);
                }
                markChanged(true, true);
            } else {
                markChanged(false, true);
            }
        }
    }

    @Override
    public Bitmap getIcon() {
        return getImageOrDefault();
    }

    /**
     * The old photo's file is removed before the reference is replaced. A new photo clears the
     * appearance, whose own setter clears the photo only when it sets a new appearance, so the two
     * calls do not loop.
     */
    public void setImage(PhotoImage image2) {
        if (image2 != image) {
            if (image != null) image.removeFile();
            image = image2;
            if (image2 != null) setSecondaryType(null);
            if (image != null) image.owner = session;
            markChanged(false, true);
        }
    }

    /**
     * Blank text deletes the label; deleting one that does not exist returns early without marking
     * a change. Keys are computed as in labelOr.
     */
    public final void setLabel(String v, FixtureControl l, int slot) {
        if (l != null) {
            slot += l.bitOffset;
            if (UiUtils.hasText(v)) {
                labels.put(slot, v);
            } else {
                final String v2 = labels.get(slot);
                if (v2 == null) return;
                labels.remove(slot);
            }
            markChanged(false, false);
        }
    }

    /**
     * Inverse of the label import: slot 5 becomes "N5" and slot 261 becomes "B5".
     */
    public final JSONObject exportLabels() throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0, sz = labels.size(); i < sz; ++i) {
            int key = labels.keyAt(i);
            final String value = labels.valueAt(i);
            StringBuilder builder;
            if (key >= 256) {
                builder = new StringBuilder("B");
                key -= 256;
            } else {
                builder = new StringBuilder("N");
            }
            json.put(builder.append(key).toString(), value);
        }
        return json;
    }

    /**
     * Rebuilds the four default modes. Only the first is enabled and uses the fixture's default
     * state; the other three use its dimmer state. The smart switch is reset only when the fixture
     * supports one. Startup behaviour depends on the app variant: one variant uses the last level
     * with a minimum on level of 0.333, the others use the default mode with no minimum. The level
     * range is reset to 0 to 1.
     */
    public void resetModes() {
        modes.clear();
        ControlGroup state = fixtureType.getDimmerState();
        lastOnState = fixtureType.getDefaultState();
        ControlTarget m = new ControlTarget();
        m.index = 0;
        m.setNameKey("unit_mode1");
        m.setEnabled(true);
        m.setGroup(fixtureType.getDefaultState());
        m.unit = this;
        modes.add(m);

        m = new ControlTarget();
        m.index = 1;
        m.setNameKey("unit_mode2");
        m.setEnabled(false);
        m.setGroup(state);
        m.unit = this;
        modes.add(m);
        m = new ControlTarget();
        m.index = 2;
        m.setNameKey("unit_mode3");
        m.setEnabled(false);
        m.setGroup(state);
        m.unit = this;
        modes.add(m);
        m = new ControlTarget();
        m.index = 3;
        m.setNameKey("unit_mode4");
        m.setEnabled(false);
        m.setGroup(state);
        m.unit = this;
        modes.add(m);

        if (fixtureType.hasSmartSwitch) {
            smartSwitch = new ControlAction(this, hasSensor() ?
                    ControlActionType.ControlActionTypeDimAndSave : ControlActionType.ControlActionTypeNone);
        }

        final boolean hasAppearances = getCasa().appMode.key == VariantConfig.Variant.Occhio;
        if (hasAppearances) {
            startupMode = StartupMode.UnitStartupModeLast;
            minOnLevel = 0.333f;
        } else {
            startupMode = StartupMode.UnitStartupModeDefault;
            minOnLevel = 0f;
        }
        minLevel = 0f;
        maxLevel = 1f;
    }

    @Override
    public boolean hasSensor() {
        return fixtureType.firstLightControl != null;
    }

    public ControlAction getSmartSwitch() {
        return smartSwitch;
    }

    public void setStartupMode(StartupMode mode) {
        // A null mode, or the current one, changes nothing.
        if (mode != null && mode != startupMode) {
            startupMode = mode;
            markChanged(true, false);
        }
    }

    /**
     * Faceplate type of the appearance when one is set, otherwise of the fixture.
     */
    public FaceplateType getSwitchType() {
        Fixture t = secondaryType;
        return t != null ? t.getFaceplate() : fixtureType.getFaceplate();
    }

    public ControlActionSwitch getPresenceSensor() {
        // Created once with no action and then kept, so later calls return the same object.
        if (presenceSensor == null) {
            presenceSensor = new ControlActionSwitch(this);
            presenceSensor.setType(ControlActionType.ControlActionTypeNone);
        }
        return presenceSensor;
    }

    /**
     * An empty slot returns a new default that is not stored in buttons, so changes to it stay off
     * the unit until it is put into a slot. Indices outside 0 to 3 give null.
     */
    public ControlActionDimmer getPushButton(int index) {
        if (index >= 0 && index < buttons.length) {
            ControlActionDimmer b = buttons[index];
            if (b != null) return b;
            return new ControlActionDimmer(this, hasSensor() ?
                    ControlActionType.ControlActionTypeControlUnit : ControlActionType.ControlActionTypeNone);
        }
        return null;
    }

    public RotarySwitch getRotarySwitch() {
        // Created once and kept; units with a first light control default to controlling the unit
        // itself.
        if (rotarySwitch == null) {
            rotarySwitch = new RotarySwitch(this, hasSensor() ?
                    ControlActionType.ControlActionTypeControlUnit : ControlActionType.ControlActionTypeNone);
        }
        return rotarySwitch;
    }

    public ButtonController getSwitchConfig() {
        if (switchConfig == null) {
            switchConfig = new ButtonController(getCasa(), this);
        }
        return switchConfig;
    }

    /**
     * linkedSensor holds the linked unit's device id; 0 means no link.
     */
    public Unit getLinkedUnit() {
        return linkedSensor > 0 ? session.findUnitById(linkedSensor) : null;
    }

    public void setLinkedUnit(Unit linkedUnit) {
        // Also covers clearing a link whose target unit can no longer be found, since
        // getLinkedUnit would then already return null.
        if (linkedUnit == null && linkedSensor > 0 || getLinkedUnit() != linkedUnit) {
            linkedSensor = linkedUnit != null ? linkedUnit.deviceId : 0;
            markChanged(true, true);
        }
    }

    public SensorConfig getDaylight() {
        // Without a configured sensor, a new default config is returned each time and not stored.
        return daylightSensor != null ? daylightSensor : new SensorConfig();
    }

    public void setBeacon(BeaconConfig b) {
        if (!Objects.equals(b, beacon)) {
            beacon = b;
            markChanged(true, false);
            session.dispatchEvent(NetworkEvent.unitBeaconChanged, this);
        }
    }

    public boolean isCommissionable() {
        return address != null && !fixtureType.isBatterySwitch();
    }

    /**
     * Faceplates and the fixture with id 300000 are excluded even when they have an address.
     */
    public boolean isAddressable() {
        return address != null && !fixtureType.isDolphinFaceplate() &&
                fixtureType.id != 300000;
    }

    public boolean isDiscovered() {
        return address != null && !online;
    }

    /**
     * Only online units whose priority is not 1 accept local state changes through applyState and
     * restoreLevel.
     */
    public boolean isActive() {
        return online && priority != 1;
    }

    public boolean isUsable() {
        return fixtureType.isSensor() || fixtureType.remoteSettings != null ||
                fixtureType.hasPresenceSensor;
    }

    public boolean isSwitch() {
        final Fixture f = fixtureType;
        final FixtureType category = f.fixtureType;
        return category == FixtureType.FixtureTypeBatterySwitch || category == FixtureType.FixtureTypePushButton
                || f.pushButtonCount > 0 || f.hasRotarySwitch;
    }

    @Override
    public boolean hasMultipleControls() {
        return !fixtureType.getLightSensors().isEmpty() || fixtureType.getDimmerControls().size() > 1;
    }

    /**
     * Resolves ids stored in the configuration into objects after all units and scenes exist.
     * smartSwitch must not be null here; importFrom always sets it. Button bindings pick a scene,
     * a unit or a group cell from their action type ordinal; other action types keep a null
     * target. A beacon scene is looked up only for a positive id.
     */
    public void resolveLinks() {
        smartSwitch.resolveRefs();
        for (ControlActionDimmer b : buttons) {
            if (b != null) b.resolveRefs();
        }
        if (rotarySwitch != null) rotarySwitch.resolveRefs();
        if (presenceSensor != null) presenceSensor.resolveRefs();
        final ButtonController cc = switchConfig;
        if (cc != null) {
            if (cc.unit.session.grade == FirmwareGrade.FirmwareGradeExtended) {
                for (ControlAction sw : cc.switches) {
                    sw.resolveRefs();
                }
            } else {
                for (ButtonBinding button : cc.buttons) {
                    final app.core.model.Unit network = cc.unit.session;
                    button.targetObject = null;
                    final Object target;
                    switch (button.action.type.ordinal()) {
                        case 1:
                            target = network.findSceneById(button.target);
                            break;
                        case 2:
                        case 5:
                            target = network.findUnitById(button.target);
                            break;
                        case 3:
                        case 6:
                        case 7:
                            target = network.findGroupCell(button.target);
                            break;
                        default:
                            continue;
                    }
                    button.targetObject = target;
                }
            }
        }
        final BeaconConfig b = beacon;
        if (b != null) {
            final app.core.model.Unit network = session;
            final int id = b.sceneId;
            if (id > 0 && network != null) {
                b.scene = network.findSceneById(id);
            }
        }
    }

    /**
     * Removes the photo file and the device reference before the session drops the unit.
     */
    public void destroy() {
        if (image != null) image.removeFile();
        device = null;
        session.removeUnit(this);
    }

    @Override
    public String toString() {
        return String.format(Locale.US,"Unit: id=%d, hueid=%d, addr=%s, cfgrev=%d, state=%s, online=%d, device=%s",
            this.deviceId, this.hueId, this.address, revision, this.state, online ? 1 : 0, device);
    }

    /**
     * Resolves details once per unit object. They come from the shared UnitDetails cache, or are
     * read from the unit's JSON file and added to the cache. A cached entry is rebound to this
     * unit.
     */
    public UnitDetails getDetails() {
        if (unitDetails == null) {
            final Casa casa = getCasa();
            final String id = UnitDetails.identifierOf(this);
            UnitDetails details = (UnitDetails) UnitDetails.getCache().get(UnitDetails.identifierOf(id));
            if (details == null) {
                Map<String, Object> cache = UnitDetails.getCache();
                final JSONObject cached = UiUtils.readJson(UnitDetails.fileFor(id, casa));
                try {
                    Log2.debug("Cached unit details [" + id +"]: " + (cached != null ? cached.toString(4) : "null"));
                } catch (JSONException e) {
                    Log2.error("UnitDetails: load: " + e, e);
                }
                details = new UnitDetails(id, this, cached, casa);
                cache.put(id, details);
            } else {
                details.unit = this;
            }
            unitDetails = details;
        }
        return unitDetails;
    }

    /**
     * The key is boxed to an Integer, so it only matches entries stored under an Integer key; a
     * missing value gives NaN rather than 0.
     */
    public double getParameterDouble(int key) {
        if (parameterValues.containsKey(key)) {
            return parameterValues.get(key).doubleValue();
        }
        return Double.NaN;
    }

    /**
     * The stored value for the parameter's tag, or the parameter's default when the unit has none.
     */
    public String getParameterValue(Parameter p) {
        UnitParameter up = findParameter(p.tag);
        return up != null ? up.value : p.defaultValue;
    }

    public final UnitParameter findParameter(int tag) {
        for (UnitParameter u : parameters) {
            if (u.tag == tag) return u;
        }
        return null;
    }

    /**
     * A null value is stored as empty text, and values are trimmed before comparing. A real change
     * to a write-direction parameter is a tunable change. Read-direction parameters fire
     * parameterValueChanged on every call, changed or not.
     */
    public void setParameter(String value, Parameter p) {
        if (value == null) value = "";
        value = value.trim();
        UnitParameter u = findParameter(p.tag);
        if (u == null || !Objects.equals(u.value, value)) {
            if (u != null) u.value = value; else {
                u = new UnitParameter(this, p.tag, value);
                parameters.add(u);
            }
            if (p.direction == ParameterDirection.ParameterDirectionWrite) markChanged(true, false);
        }
        if (p.direction == ParameterDirection.ParameterDirectionRead) {
            session.dispatchEvent(NetworkEvent.parameterValueChanged, u);
        }
    }

    public boolean isTunable() {
        final Fixture f = fixtureType;
        if (f.isDolphinFaceplate()) {
            final int ordinal = getSwitchType().ordinal();
            return ordinal == 0 || ordinal == 2 || ordinal == 4;
        }
        final int ordinal = f.switchScheme.ordinal();
        return ordinal == 0 || ordinal == 1 || ordinal == 3;
    }

    /**
     * Rewrites, in this unit's parameters, each value of the given value type that parses to
     * value; a value of 0 or below, or an empty list, changes nothing. Returns whether anything
     * was rewritten.
     */
    public final boolean updateParameter(ParameterValueType type, int value, String newValue) {
        final List<UnitParameter> up = parameters;
        boolean updated = false;
        if (up != null && !up.isEmpty() && value > 0) {
            for (UnitParameter p : parameters) {
                final Fixture f = fixtureType;
                final Parameter x = f != null ? f.getParameter(p.tag) : null;
                if (x != null && type == x.valueType) {
                    if (value == UiUtils.parseInt(p.value, 10)) {
                        updated = true;
                        p.value = newValue;
                    }
                }
            }
        }
        return updated;
    }

    /**
     * With v set, each mode's state is converted by the fixture into its portable form before
     * encoding. A mode without a state gets no "state" key, since org.json drops keys that are put
     * with null.
     */
    public final JSONArray toJsonModes(boolean v) {
        JSONArray modes2 = new JSONArray();
        for (ControlTarget c : modes) {
            JSONObject json = new JSONObject();
            try {
                final Unit u = c.unit;
                final Fixture f = u != null ? u.fixtureType : null;
                final ControlGroup w = v && f != null ? f.portableState(c.group) : c.group;
                json.put("name", c.name);
                json.put("cycle", c.cycle);
                final String encoded = w != null ? w.encode() : null;
                json.put("state", encoded);
            } catch (JSONException e) {
                Log2.error("export failed for " + c, e);
            }
            modes2.put(json);
        }
        return modes2;
    }

    /**
     * Values are normalised the same way importFrom normalises them on the way in.
     */
    public final JSONArray toJsonParameters() {
        JSONArray v = new JSONArray();
        for (UnitParameter p : parameters) {
            JSONObject json = new JSONObject();
            try {
                json.put("tag", p.tag);
                json.put("value", UiUtils.normalizeValue(p.value));
            } catch (JSONException e) {
                Log2.error(p + "export failed " + e, e);
            }
            v.put(json);
        }
        return v;
    }

    @Override
    public boolean hasLabels() {
        return fixtureType.firstLightControl != null || !fixtureType.getVisibleControls().isEmpty();
    }

    /**
     * A fixture with sceneControl decodes the failure from the stored state field, not through
     * getState. Otherwise the advertising flags are checked in this order: short circuit, then
     * current limit, then open circuit.
     */
    public BallastParameter.BallastFailureStatus getBallastFailure() {
        final BallastParameter bp = fixtureType.sceneControl;
        if (bp != null) return bp.getFailure(state);
        return hasAdvFlag(AdvFlag.ADV_UNIT_SHORT_CIRCUIT) ? BallastParameter.BallastFailureStatus.BallastFailureStatusShortCircuit :
                hasAdvFlag(AdvFlag.ADV_UNIT_CURRENT_LIMIT) ? BallastParameter.BallastFailureStatus.BallastFailureStatusCurrentLimit :
                hasAdvFlag(AdvFlag.ADV_UNIT_OPEN_CIRCUIT) ? BallastParameter.BallastFailureStatus.BallastFailureStatusOpenCircuit :
                BallastParameter.BallastFailureStatus.BallastFailureStatusNormal;
    }

    /**
     * Returns a copy, so callers cannot add or remove modes; the ControlTarget objects themselves
     * are shared.
     */
    public List<ControlTarget> getModes() {
        return new ArrayList<>(modes);
    }

}
