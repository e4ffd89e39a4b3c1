/*
 * Models one lighting scene of a network: stored unit states, animation steps, conditional steps,
 * fade, circadian and daylight settings with their sensors. Mutators change a list under that
 * list's own lock and then call markChanged, which raises the revision, tells the network and
 * dispatches sceneWasChanged. The getters hand out snapshot copies, so callers iterate without
 * locks. readJson restores the plain fields at once but keeps units and sensors as JSON until
 * linkReferences resolves them against the network's units, so linkReferences has to run after the
 * units are loaded. Scenes sharing a siteSceneId across a site's networks are handled together by
 * the site methods and setPosition.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scene extends CellBase implements LevelListener, Displayable {
    /**
     * Twenty icon drawables; a scene's icon field indexes this array.
     */
    public static final int[] sceneIconResIds = new int[]{
            R.drawable.scene00, R.drawable.scene01, R.drawable.scene02, R.drawable.scene03, R.drawable.scene04,
            R.drawable.scene05, R.drawable.scene06, R.drawable.scene07, R.drawable.scene08, R.drawable.scene09,
            R.drawable.scene10, R.drawable.scene11, R.drawable.scene12, R.drawable.scene13, R.drawable.scene14,
            R.drawable.scene15, R.drawable.scene16, R.drawable.scene17, R.drawable.scene18, R.drawable.scene19
    };

    /**
     * Decoded icons cached per index, shared by all scenes and filled lazily by loadIcon; an entry
     * stays null until its icon is first asked for.
     */
    public static final Bitmap[] sceneBitmaps = new Bitmap[sceneIconResIds.length];

    public final Domain domain;

    public SceneType type = SceneType.SceneTypeRegular;
    /**
     * Owning network; while it is null markChanged does nothing and linkReferences leaves the
     * stored JSON pending.
     */
    public app.core.model.Unit network;

    /**
     * Id within the network; 0 means not yet added, which addOrUpdate uses to call addScene, and
     * refreshEnabled ignores ids of 0 or less.
     */
    public int sceneId;
    /**
     * Id shared by the same scene in every network of a site; only values above 0 link scenes
     * across the site, and toJson keeps just its low 8 bits.
     */
    public int siteSceneId;

    public int position;

    public int color;

    /**
     * Starts at 1 and rises by one on each markChanged; from 2000 on, every further change also
     * bumps the network's generation.
     */
    public int revision;
    public String name;
    /**
     * Index into sceneIconResIds; loadIcon shows icon 0 for any index out of range.
     */
    public int icon;
    /**
     * Changed only through setEnabled, which refreshEnabled drives from the units' active scene
     * ids; merge combines it with OR.
     */
    public boolean enabled;
    public boolean hidden;

    // unit states of the scene (regular scenes)
    public final List<SceneEntry> entries = new ArrayList<>();
    // steps of an animation scene and conditions of a conditional scene
    public final List<SceneRef> steps = new ArrayList<>();
    public final List<SceneCondition> conditions = new ArrayList<>();
    public boolean repeat;
    public boolean stays;
    /**
     * Set only by setRunning, which neither marks a change nor gets written to JSON.
     */
    public boolean running;
    // seconds
    public int fadeTime;
    // id of the circadian profile the scene follows, 0 for none
    public int profileId;
    // id of the scene this one belongs to, 0 for a scene of its own
    public int ownerId;
    public String key;
    // daylight control: mode, curve, target and switching levels in lux, tolerance in percent
    public ColorPoint daylightMode = ColorPoint.DaylightModeNone;
    /**
     * Daylight curve; copyFrom takes its own copy of the points and toJson writes it only when
     * present.
     */
    public ControlPointGraph curve;
    public int targetLux;
    public float tolerance;
    public float changeRate;
    public int switchOnLux;
    public int switchOffLux;
    public float minLevel;
    public boolean useFullDimRange;
    public boolean useLinkedSensors;
    // daylight sensors the scene follows
    public final List<Unit> sensors = new ArrayList<>();
    // stored units and sensors, until linkReferences looks them up
    public JSONArray unitsJson;
    public JSONArray sensorsJson;

    /**
     * Joins names with a comma and space, writing a single space for a missing or blank name so
     * the separators stay in place, e.g. "A", null, "B" gives "A,  , B".
     */
    public static String joinNames(Iterable<Scene> scenes) {
        StringBuilder sb = new StringBuilder(80);
        for (Scene scene : scenes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            String name = scene.name;
            if (UiUtils.hasText(name)) {
                sb.append(name);
            } else {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Loads an icon once and serves it from sceneBitmaps afterwards.
     */
    public static Bitmap loadIcon(Casa casa, int iconIndex) {
        // Clamps a bad index to 0: icon 25 or -1 both show the first drawable.
        int maskResId = iconIndex >= 0 && iconIndex < sceneIconResIds.length ? iconIndex : 0;
        Bitmap b = sceneBitmaps[maskResId];
        if (b == null) {
            b = sceneBitmaps[maskResId] = BitmapFactory.decodeResource(casa.getResources(), sceneIconResIds[maskResId]);
        }
        return b;
    }

    /**
     * New scenes start white (RGB only, no alpha) at revision 1.
     */
    public Scene(app.core.model.Unit network, Domain domain) {
        this.network = network;
        this.domain = domain;
        color =  0xffffff;
        revision = 1;
    }

    /**
     * Collects the scene with this siteSceneId from each network of the site, leaving out ones
     * without members; without a site or a positive siteSceneId the list is empty.
     */
    public List<Scene> getSiteScenes() {
        ArrayList<Scene> scenes = new ArrayList<>();
        Site site = getSite();
        int siteSceneId = this.siteSceneId;
        if (site != null && siteSceneId > 0) {
            for (app.core.model.Unit network : site.networks) {
                Scene otherScene = network.findSceneBySiteId(siteSceneId);
                if (otherScene != null && !otherScene.getMembers().isEmpty()) {
                    scenes.add(otherScene);
                }
            }
        }
        return scenes;
    }

    @Override
    public Bitmap getIconBitmap() {
        return loadIcon(domain.casa, icon);
    }
    
    /**
     * Units of the stored states in entry order, taken from a snapshot and skipping entries
     * without a unit.
     */
    public List<Unit> getDevices() {
        ArrayList<Unit> units = new ArrayList<>();
        List<SceneEntry> fixtures = getFixtureStates();
        for (SceneEntry ref : fixtures) {
            Unit unit = ref.unit;
            if (unit != null) {
                units.add(unit);
            }
        }
            
        return units;
    }

    /**
     * Each site scene gets the fade through its own network's gateway link, not through this
     * scene's.
     */
    public void setLevelForSite(float level) {
        for (Scene scene : getSiteScenes()) {
            scene.network.gatewayLink.applyFade(level, scene);
        }
    }

    @Override
    public void setLevel(float level) {
        network.gatewayLink.applyFade(level, this);
    }

    /**
     * Scenes take no direct vertical, colour-balance, hue, white, brightness or kelvin changes;
     * these setters, like the other empty methods below, do nothing.
     */
    @Override
    public void setVerticalLevel(float level) { }

    @Override
    public void setColorBalance(float intensity) { }

    public void setHue(float hue) { }

    public void setWhiteLevel(float level) { }

    public void setColorIndex(int colorIndex) {
    }

    public void setDefaultLevel(int defaultLevel) {
    }

    @Override
    public void setBrightness(float level) {
    }

    @Override
    public void setKelvin(int kelvin) {
    }

    @Override
    public void setColor(int argb) {
        // Only the RGB part is kept, so 0x80336699 is stored as 0x336699.
        argb &= 0xffffff;
        // An unchanged colour returns without any event; a changed one dispatches sceneWasChanged
        // directly, leaving revision and network untouched.
        if (argb == color) {
            return;
        }
        color = argb;
        domain.dispatchEvent(NetworkEvent.sceneWasChanged, this);
    }

    @Override
    public void restoreLevel() {
        setLevel(1);
    }
    
    public void setDaylightMode(ColorPoint point) {
        // Null is ignored, and setting the same mode again does not count as a change.
        if (point != null && point != daylightMode) {
            daylightMode = point;
            markChanged();
        }
    }

    @Override
    public float getBrightness() {
        return 0;
    }

    public boolean isEditable() {
        return false;
    }

    public void setEditable(boolean editable) {
    }

    public void sync() { }

    public void setScale(int level) {
    }
    
    public int getParentSceneId() {
        return 0;
    }
    
    public void setChild(Scene scene) {
    }

    public void resendAll() {
        Site site = getSite();
        if (site != null) {
            for (app.core.model.Unit network : site.networks) {
                network.storeScene(network.findSceneBySiteId(siteSceneId), true);
            }
        }
    }

    @Override
    public void reset() { }

    public void clear() {
    }

    public void setName(String name) {
        if (!Objects.equals(name, this.name)) {
            this.name = name;
        }
    }

    /**
     * Generate a unique name for this scene and store the new name.
     * @param force if false, ensure uniqueness only if there is currently no valid name
     */
    public void ensureUniqueName(boolean force) {
        // Names longer than 18 characters are cut to 18 first, even when the name is then kept as
        // it is.
        if (name != null && name.length() > 18) {
            name = name.substring(0, 18);
        }
        // Without force an existing non-blank name is kept; with force a new candidate is chosen
        // even for a valid name.
        if (!force && UiUtils.hasText(name)) {
            return;
        }
        Casa casa = domain.casa;
        app.core.model.Unit network = this.network;
        // A scene without a network checks names against the first network of its site, if there
        // is one.
        if (network == null) {
            Site site = getSite();
            if (site != null) {
                List<app.core.model.Unit> networks = site.networks;
                if (networks != null && !networks.isEmpty()) {
                    network = networks.get(0);
                }
            }
        }
        String baseName;
        // The fallback base name depends on the type: default, animation or conditional title.
        int defaultNameResId = R.string.scene_default_name;
        if (getType() == SceneType.SceneTypeAnimation) {
            defaultNameResId = R.string.scene_animation_title;
        } else if (getType() == SceneType.SceneTypeConditional) {
            defaultNameResId = R.string.scene_conditional_title;
        }
        baseName = UiUtils.getString(casa, defaultNameResId);
        boolean baseNameIsNumeric = false;
        int numericBase = 0;
        // Strips trailing digits, then trailing whitespace, to get the base: "Kitchen 3" gives
        // "Kitchen". If nothing is left, the trimmed name was all digits, and numbering continues
        // from that number instead.
        if (name != null && !name.trim().isEmpty()) {
            baseName = name.trim();
            while (!baseName.isEmpty() && Character.isDigit(baseName.charAt(baseName.length() - 1))) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }
            while (!baseName.isEmpty() && Character.isWhitespace(baseName.charAt(baseName.length() - 1))) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }
            if (baseName.isEmpty()) {
                baseName = name.trim();
                baseNameIsNumeric = true;
                numericBase = Integer.parseInt(baseName);
            }
        }
        // keeps the current name when no free candidate is found
        String newName = name;
        // The base itself is used when the network has no scene of that name; otherwise numbered
        // candidates are tried.
        if (network != null && network.findSceneByName(baseName) == null) {
            newName = baseName;
        } else {
            // A text base gets a space before its number; a numeric base is replaced by the number
            // alone.
            if (!baseNameIsNumeric && !baseName.isEmpty()) {
                baseName = baseName + " ";
            }
            if (network != null) {
                // At most 48 candidates are tried: "Kitchen 2" up to "Kitchen 49", or for a
                // numeric name "7" the values 8 to 55. Without a network no candidate is checked
                // and the possibly shortened name stays.
                for (int number = 2; number < 50; number++) {
                    String tmpName;
                    if (baseNameIsNumeric) {
                        tmpName = Integer.toString(++numericBase);
                    } else {
                        tmpName = baseName + number;
                    }
                    if (network.findSceneByName(tmpName) == null) {
                        newName = tmpName;
                        break;
                    }
                }
            }
        }
        setName(newName);
    }

    @Override
    public int getOpaqueColor() {
        // Adds full alpha to the RGB colour: 0x336699 becomes 0xff336699.
        return 0xff000000 | color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public ColorPoint getDaylightMode() {
        return daylightMode;
    }
    
    public void setGroup(int membershipMask) {
    }

    /**
     * True when any control of the photo refers to a unit stored in this scene; a null photo
     * matches nothing.
     */
    public boolean hasMatchingUnit(Photo photo) {
        if (photo != null) {
            ArrayList<FixtureRef> lightRefs = photo.copyControls();
            for (FixtureRef ref : lightRefs) {
                if (containsUnit(ref.unit)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getLabel() {
        return null;
    }

    public void addCondition(SceneCondition condition) {
        synchronized (conditions) {
            conditions.add(condition);
        }
        // markChanged runs after the lock is released; the other list mutators follow the same
        // pattern.
        markChanged();
    }

    public void removeCondition(SceneCondition condition) {
        synchronized (conditions) {
            conditions.remove(condition);
        }
        markChanged();
    }


    /**
     * A snapshot, so callers may iterate while the list changes.
     */
    public List<SceneCondition> getConditions() {
        synchronized (conditions) {
            return new ArrayList<>(conditions);
        }
    }

    /**
     * One flat list for the condition editor: each condition's own entry followed by its steps.
     */
    public List<SceneRef> getConditionItems() {
        List<SceneRef> items = new ArrayList<>();
        for (SceneCondition condition : getConditions()) {
            items.add(condition.ownRef);
            items.addAll(condition.getSteps());
        }
        return items;
    }

    @Override
    public float getAverageLevel() {
        // A scene reports full level while enabled and zero otherwise; getLevel returns the same
        // value.
        return isEnabled() ? 1 : 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSceneGraph(ControlPointGraph graph) {
        curve = graph;
        markChanged();
    }

    public int getMaxLevel() {
        return 0;
    }

    public float getMinimumLevel() {
        return 0;
    }

    public int getNumber() {
        return 0;
    }

    /**
     * Returns the colour support worked out by CellBase, bypassing this class's getColorSupport,
     * which always answers ColorSupportHS.
     */
    public ColorMode getBaseColorMode() {
        return super.getColorSupport();
    }

    public void refreshControls() {
    }

    /**
     * Replaces all steps with the given list, in its order.
     */
    public void setRefs(List<SceneRef> newRefs) {
        synchronized (steps) {
            steps.clear();
            steps.addAll(newRefs);
        }
        markChanged();
    }

    public void removeUnit(Unit unit) {
        boolean removed = false;
        synchronized (entries) {
            // Walks backwards so removals do not shift unvisited indexes; every entry for the unit
            // goes, compared by identity.
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).unit == unit) {
                    entries.remove(i);
                    removed = true;
                }
            }
        }
        // Only an actual removal counts as a change.
        if (removed) {
            markChanged();
        }
    }

    /**
     * Takes the unit in with its current state; a unit already in the scene gets its state
     * updated.
     */
    public void addUnit(Unit unit) {
        if (unit == null) {
            return;
        }
        // The entry gets state.copy() rather than the unit's live state object.
        ControlGroup state = unit.getState();
        ControlGroup copy = state != null ? state.copy() : null;
        synchronized (entries) {
            for (SceneEntry e : entries) {
                if (e.unit == unit) {
                    e.group = copy;
                    // Clearing copy records that an existing entry took the state, so for a unit
                    // with a state no second entry is appended.
                    copy = null;
                    break;
                }
            }
            // A unit without a state is stored with a null group.
            if (copy != null || state == null) {
                entries.add(new SceneEntry(unit, copy));
            }
        }
        markChanged();
    }

    public void removeSceneRef(SceneRef ref) {
        synchronized (steps) {
            steps.remove(ref);
        }
        markChanged();
    }

    /**
     * Units are compared by identity, not by equals.
     */
    public boolean containsUnit(Unit unit) {
        synchronized (entries) {
            for (SceneEntry e : entries) {
                if (e.unit == unit) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean matchesScene(Scene scene) {
        return false;
    }

    public void copyFrom(Scene scene) {
        // A null network on the source keeps this scene's own network.
        app.core.model.Unit otherNetwork = scene.network;
        if (otherNetwork != null) {
            network = otherNetwork;
        }
        sceneId = scene.sceneId;
        siteSceneId = scene.siteSceneId;
        position = scene.position;
        name = scene.name;
        icon = scene.icon;
        color = scene.color;
        hidden = scene.hidden;
        // What the scene editor changes on its copy goes back with done: unit states, steps,
        // conditions and the fade, circadian and daylight behaviour, as copies.
        List<SceneEntry> states = new ArrayList<>();
        // The source's lists are read as snapshots before this scene's own list is locked and
        // refilled, so only one list lock is held at a time. Unit states get copied groups but
        // share the unit objects.
        for (SceneEntry entry : scene.getFixtureStates()) {
            states.add(new SceneEntry(entry.unit, entry.group != null ? entry.group.copy() : null));
        }
        synchronized (entries) {
            entries.clear();
            entries.addAll(states);
        }
        List<SceneRef> refs = SceneRef.copyList(scene.getRefs());
        synchronized (steps) {
            steps.clear();
            steps.addAll(refs);
        }
        List<SceneCondition> conditionCopies = new ArrayList<>();
        for (SceneCondition condition : scene.getConditions()) {
            conditionCopies.add(condition.copy());
        }
        synchronized (conditions) {
            conditions.clear();
            conditions.addAll(conditionCopies);
        }
        // Sensors are the same unit objects as in the source.
        List<Unit> sensorList = scene.getSensors();
        synchronized (sensors) {
            sensors.clear();
            sensors.addAll(sensorList);
        }
        // type, revision, enabled, running, key and ownerId are not copied, and no change is
        // marked; copy sets the first three itself and replaceWith marks the change.
        repeat = scene.repeat;
        stays = scene.stays;
        fadeTime = scene.fadeTime;
        profileId = scene.profileId;
        daylightMode = scene.daylightMode;
        curve = scene.curve != null ? scene.curve.copyPoints() : null;
        targetLux = scene.targetLux;
        tolerance = scene.tolerance;
        changeRate = scene.changeRate;
        switchOnLux = scene.switchOnLux;
        switchOffLux = scene.switchOffLux;
        minLevel = scene.minLevel;
        useFullDimRange = scene.useFullDimRange;
        useLinkedSensors = scene.useLinkedSensors;
    }

    /**
     * Needs a network: the scene counts as enabled when any unit of the network reports this
     * sceneId as active. A scene with id 0 or less keeps its current state.
     */
    public void refreshEnabled() {
        if (sceneId <= 0) {
            return;
        }
        for (Unit unit : network.getAllUnits()) {
            if (unit.activeSceneId == sceneId) {
                setEnabled(true);
                return;
            }
        }
        setEnabled(false);
    }

    public float getSaturation() {
        return 0;
    }

    public void setUnit(Unit unit) {

    }

    public void setLocked(boolean locked) {
    }

    public void setActive(boolean active) {

    }

    public boolean isRemote() {
        return false;
    }

    public void destroy() {
    }

    public int getStatusIndex() {
        return 0;
    }

    public boolean hasFlags() {
        return false;
    }

    /**
     * Snapshot of the steps.
     */
    public List<SceneRef> getRefs() {
        synchronized (steps) {
            return new ArrayList<>(steps);
        }
    }

    public Site getSite() {
        app.core.model.Unit network = this.network;
        // A site exists only for scenes with a positive siteSceneId and a network.
        return siteSceneId > 0 && network != null ? network.site : null;
    }

    public void init(int localId, int siteId, int position, app.core.model.Unit network) {
        this.sceneId = localId;
        this.siteSceneId = siteId;
        this.position = position;
        this.revision = 1;
        this.network = network;
        // clear does nothing in this class.
        clear();
    }

    public void markChanged() {
        // Without a network nothing happens: no revision change and no event.
        if (network == null) {
            return;
        }
        // E.g. revision 1999 becomes 2000 here and the network's generation is bumped.
        if (++revision >= 2000) {
            network.bumpGeneration();
        }
        network.notifyChanged();
        domain.dispatchEvent(NetworkEvent.sceneWasChanged, this);
    }

    /**
     * A copy with the same ids, name, look, type, revision and enabled state.
     */
    public Scene copy() {
        // The copy shares network and domain but gets its own lists from copyFrom.
        Scene copy = new Scene(network, domain);
        copy.copyFrom(this);
        copy.type = type;
        copy.revision = revision;
        copy.enabled = enabled;
        return copy;
    }

    /**
     * Folds in the same site scene of another network: the merged scene is enabled when either
     * is, and hidden only when both are.
     */
    public void merge(Scene scene) {
        enabled = enabled || scene.enabled;
        hidden = hidden && scene.hidden;
    }

    public int getFadeTime() {
        return fadeTime;
    }

    /**
     * Seconds of all steps together.
     */
    public int getDuration() {
        // Sums the steps' durations; condition steps are not counted, and a scene without steps
        // lasts 0.
        int sum = 0;
        for (SceneRef ref : getRefs()) {
            sum += ref.duration;
        }
        return sum;
    }

    public void setRepeat(boolean repeat) {
        if (repeat != this.repeat) {
            this.repeat = repeat;
            markChanged();
        }
    }

    /**
     * Whether the last step stays on when the steps end.
     */
    public boolean isStaying() {
        return stays;
    }

    public void setStays(boolean stays) {
        if (stays != this.stays) {
            this.stays = stays;
            markChanged();
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int id) {
        if (id != profileId) {
            profileId = id;
            markChanged();
        }
    }

    /**
     * 1 while the scene follows a circadian profile, else 0.
     */
    public int getCircadianCount() {
        return profileId > 0 ? 1 : 0;
    }

    public int getTargetLux() {
        return targetLux;
    }

    /**
     * Unlike the toggles above, the daylight setters mark a change even when the value stays the
     * same.
     */
    public void setTargetLux(int lux) {
        targetLux = lux;
        markChanged();
    }

    public float getTolerance() {
        return tolerance;
    }

    public void setTolerance(float tolerance) {
        this.tolerance = tolerance;
        markChanged();
    }

    public float getChangeRate() {
        return changeRate;
    }

    public void setChangeRate(float rate) {
        changeRate = rate;
        markChanged();
    }

    public int getSwitchOnLux() {
        return switchOnLux;
    }

    public void setSwitchOnLux(int lux) {
        switchOnLux = lux;
        markChanged();
    }

    public int getSwitchOffLux() {
        return switchOffLux;
    }

    public void setSwitchOffLux(int lux) {
        switchOffLux = lux;
        markChanged();
    }

    public void setMinLevel(float level) {
        minLevel = level;
        markChanged();
    }

    public boolean isUseFullDimRange() {
        return useFullDimRange;
    }

    public void setUseFullDimRange(boolean use) {
        useFullDimRange = use;
        markChanged();
    }

    public boolean isUseLinkedSensors() {
        return useLinkedSensors;
    }

    public void setUseLinkedSensors(boolean use) {
        useLinkedSensors = use;
        markChanged();
    }

    public List<Unit> getSensors() {
        synchronized (sensors) {
            return new ArrayList<>(sensors);
        }
    }

    /**
     * The daylight sensors of the scene.
     */
    public void setSensors(List<Unit> units) {
        synchronized (sensors) {
            sensors.clear();
            sensors.addAll(units);
        }
        markChanged();
    }

    /**
     * Fills in daylight defaults the first time the daylight settings are opened: 500 lux target,
     * 10 % tolerance, change rate 1, switching at 20 and 1000 lux.
     */
    public void initialize() {
        // A target of 0 marks unset daylight settings, so values already set are never
        // overwritten. The defaults are stored without markChanged.
        if (targetLux == 0) {
            targetLux = 500;
            tolerance = 10;
            changeRate = 1;
            switchOnLux = 20;
            switchOffLux = 1000;
        }
    }

    /**
     * Shows the scene for editing: each unit of the scene takes its stored state.
     */
    public void prepareEditing() {
        for (SceneEntry e : getFixtureStates()) {
            if (e.unit != null && e.group != null) {
                // The scene passes itself as the source of the applied state; entries missing a
                // unit or a state are skipped.
                e.unit.applyState(e.group, this);
            }
        }
    }

    /**
     * A unit can be part of the scene when it belongs to the scene's network, or to a network of
     * the scene's site.
     */
    public boolean canSelect(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (network != null) {
            // With a network set, only units whose session is that same network object qualify.
            return unit.session == network;
        }
        Site site = getSite();
        return site != null && site.networks.contains(unit.session);
    }

    /**
     * Adds the unit to the scene or takes it out again.
     */
    public void select(Unit unit) {
        if (containsUnit(unit)) {
            removeUnit(unit);
        } else {
            addUnit(unit);
        }
    }

    /**
     * Whether unit (or, for null, any unit of the scene) has colour.
     */
    public boolean supportsVerticalAdjust(Unit unit) {
        for (Unit u : unit != null ? java.util.Collections.singletonList(unit) : getDevices()) {
            if (u.getColorSupport() != ColorMode.ColorSupportNone) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any unit of the scene has a colour temperature.
     */
    public boolean supportsSecondaryVerticalAdjust() {
        for (Unit u : getDevices()) {
            if (u.getKelvinRange(null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the scene ids of steps and condition steps in the scene's network.
     */
    public void linkReferences() {
        // Without a network the stored JSON stays for a later call.
        if (network == null) {
            return;
        }
        JSONArray units = unitsJson;
        if (units != null) {
            // The stored array is cleared before use, so a second call keeps the resolved list
            // instead of rebuilding it.
            unitsJson = null;
            synchronized (entries) {
                entries.clear();
                for (int i = 0; i < units.length(); i++) {
                    JSONObject o = units.optJSONObject(i);
                    // Entries whose unit id is not in the network are dropped; the state string is
                    // parsed, with null passed when it is absent.
                    Unit unit = o != null ? network.findUnitById(o.optInt("unit")) : null;
                    if (unit != null) {
                        entries.add(new SceneEntry(unit, ControlGroup.parse(o.optString("state", null))));
                    }
                }
            }
        }
        JSONArray sensorIds = sensorsJson;
        if (sensorIds != null) {
            // Same one-time resolution for sensor ids; unknown ids are dropped.
            sensorsJson = null;
            synchronized (sensors) {
                sensors.clear();
                for (int i = 0; i < sensorIds.length(); i++) {
                    Unit unit = network.findUnitById(sensorIds.optInt(i));
                    if (unit != null) {
                        sensors.add(unit);
                    }
                }
            }
        }
        // Steps and condition steps then resolve their scene ids in the network.
        for (SceneRef ref : getRefs()) {
            ref.resolve(network);
        }
        for (SceneCondition condition : getConditions()) {
            for (SceneRef ref : condition.getSteps()) {
                ref.resolve(network);
            }
        }
    }

    /**
     * Drops steps and condition steps that run the given scene.
     */
    public void removeSceneReference(Scene scene) {
        boolean changed = false;
        synchronized (steps) {
            for (int i = steps.size() - 1; i >= 0; i--) {
                if (steps.get(i).scene == scene) {
                    steps.remove(i);
                    changed = true;
                }
            }
        }
        for (SceneCondition condition : getConditions()) {
            // Each condition's steps are edited as a list and handed back with setSteps, which
            // happens for every condition even when nothing was removed.
            List<SceneRef> list = condition.getSteps();
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).scene == scene) {
                    list.remove(i);
                    changed = true;
                }
            }
            condition.setSteps(list);
        }
        if (changed) {
            markChanged();
        }
    }

    /**
     * Drops the unit from the scene's daylight sensors.
     */
    public void removeUnitReference(Unit unit) {
        // Only the sensor list is touched; stored unit states are removed by removeUnit.
        boolean removed;
        synchronized (sensors) {
            removed = sensors.remove(unit);
        }
        if (removed) {
            markChanged();
        }
    }

    public void replaceWith(Scene scene) {
        // Takes over the other scene's content, marks a change and then recomputes enabled from
        // the network's units.
        copyFrom(scene);
        markChanged();
        refreshEnabled();
    }

    public void addOrUpdate(Scene scene) {
        Log2.debug(this + "addOrUpdate from " + scene);
        replaceWith(scene);
        // sceneId came from the source in copyFrom, so 0 means neither scene was added to the
        // network yet; it is added before being stored.
        if (sceneId == 0) {
            network.addScene(this, 0, true);
        }
        applyToNetwork();
    }

    /**
     * Units of the scene that belong to network.
     */
    public int getDeviceCount(app.core.model.Unit network) {
        int count = 0;
        for (Unit unit : getDevices()) {
            if (unit.session == network) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when any site scene with members is enabled; false for scenes outside a site.
     */
    public boolean anyEnabled() {
        for (Scene scene : getSiteScenes()) {
            if (scene.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void applyToNetwork() {
        // Stores this scene in its network, which must be set.
        network.storeScene(this, true);
    }

    public SceneType getType() {
        return this.type;
    }

    /**
     * Whether the steps of the scene repeat.
     */
    public boolean isSceneActive() {
        return repeat;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public float getLevel() {
        return getAverageLevel();
    }

    public void setSceneIndex(int index) {
    }

    public Scene getParentScene() {
        return null;
    }

    public int getTotal() {
        return 0;
    }

    public void addChildScene(Scene child) {
    }

    public void addSceneRef(SceneRef ref) {
        synchronized (steps) {
            steps.add(ref);
        }
        markChanged();
    }

    public ControlPointGraph getGraph() {
        return  curve;
    }

    public List<Unit> getUnits() {
        return getDevices();
    }

    public int getSize() {
        return 0;
    }

    public List<SceneEntry> getFixtureStates() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    /**
     * A scene dims (SceneView's scroll) when one of its units does.
     */
    @Override
    public boolean isDimmable() {
        return super.isDimmable();
    }
    
    public void setFadeTime(float fadeTime) {
        // Rounded to whole seconds: 2.4 becomes 2 and 2.5 becomes 3; the same rounded value is not
        // a change.
        int seconds = Math.round(fadeTime);
        if (seconds != this.fadeTime) {
            this.fadeTime = seconds;
            markChanged();
        }
    }

    public void setHidden(boolean hidden) {
    }

    public final void setEnabled(boolean enabled) {
        // Enabled state dispatches sceneStateWasChanged instead of marking a change, so the
        // revision stays the same.
        if (enabled == this.enabled) {
            return;
        }
        this.enabled = enabled;
        domain.dispatchEvent(NetworkEvent.sceneStateWasChanged, this);
    }

    @Override
    public int getPosition() {
        return position;
    }

    public float getDimmerLevel() {
        return 0;
    }

    @Override
    public ColorMode getColorSupport() {
        return ColorMode.ColorSupportHS;
    }

    public int getUnitCount() {
        return getMembers().size();
    }

    public List<Displayable> getDisplayables() {
        return null;
    }

    @Override
    public String getTitle() {
        // The title is the formatted number of members.
        return UiUtils.formatUnitCount(domain.casa, getUnitCount());
    }

    @Override
    public String toString() {
        return "Scene(" + hashCode() + "): network=" + (network != null ? network.name : "")
                + " type=" + type + " id=" + sceneId + " sid=" + siteSceneId + " rev=" + revision
                + " name=" + name + " enabled=" + enabled;
    }

    @Override
    public String name() {
        return name;
    }

    public JSONObject toJson(boolean updateRevision) {
        JSONObject json = new JSONObject();
        try {
            json.put("position", position);
            // Ids keep only their low 8 bits: a sceneId of 300 is written as 44.
            json.put("sceneID", sceneId & 0xff);
            json.put("siteSceneID", siteSceneId & 0xff);
            json.put("revision", revision);
            json.put("name", name);
            json.put("icon", icon);
            json.put("color", color);
            json.put("type", type.ordinal());
            json.put("hidden", hidden);
            JSONArray units = new JSONArray();
            for (SceneEntry e : getFixtureStates()) {
                // Entries without a unit are left out; a unit without a state is written with an
                // empty state string.
                if (e.unit != null) {
                    JSONObject unit = new JSONObject();
                    unit.put("unit", e.unit.deviceId);
                    unit.put("state", e.group != null ? e.group.encode() : "");
                    units.put(unit);
                }
            }
            json.put("units", units);
            json.put("steps", SceneRef.toJsonArray(getRefs()));
            JSONArray conds = new JSONArray();
            for (SceneCondition c : getConditions()) {
                JSONObject cond = new JSONObject();
                // The time is written only for conditions that have a schedule.
                if (c.schedule != null) {
                    cond.put("time", c.schedule.toJson());
                }
                cond.put("fade", c.fadeDuration);
                cond.put("steps", SceneRef.toJsonArray(c.getSteps()));
                conds.put(cond);
            }
            json.put("conditions", conds);
            json.put("repeat", repeat);
            json.put("stays", stays);
            json.put("fadeTime", fadeTime);
            json.put("profile", profileId);
            json.put("owner", ownerId);
            json.put("daylightMode", daylightMode.ordinal());
            json.put("targetLux", targetLux);
            json.put("tolerance", tolerance);
            json.put("changeRate", changeRate);
            json.put("switchOnLux", switchOnLux);
            json.put("switchOffLux", switchOffLux);
            json.put("minLevel", minLevel);
            json.put("fullDimRange", useFullDimRange);
            json.put("linkedSensors", useLinkedSensors);
            JSONArray sensorIds = new JSONArray();
            synchronized (sensors) {
                for (Unit u : sensors) {
                    sensorIds.put(u.deviceId);
                }
            }
            json.put("sensors", sensorIds);
            if (curve != null) {
                json.put("curve", curve.toJson());
            }
        } catch (JSONException err) {
            // On a JSON error the object filled so far is returned.
            Log2.error("failed to export scene " + this, err);
        }
        return json;
    }

    public void readJson(JSONObject json) {
        sceneId = json.optInt("sceneID");
        siteSceneId = json.optInt("siteSceneID");
        position = json.optInt("position");
        revision = json.optInt("revision");
        // A missing or zero revision is read as 1, matching new scenes.
        if (revision == 0) {
            revision = 1;
        }
        name = json.optString("name", null);
        icon = json.optInt("icon");
        // Colour defaults to white and keeps only RGB.
        color = json.optInt("color", 0xffffff) & 0xffffff;
        int typeIndex = json.optInt("type", 0);
        // Type indexes outside SceneType.ALL fall back to regular.
        type = typeIndex >= 0 && typeIndex < SceneType.ALL.length ? SceneType.ALL[typeIndex] : SceneType.SceneTypeRegular;
        hidden = json.optBoolean("hidden");
        // units and sensors are looked up by linkReferences, once the network has its units
        unitsJson = json.optJSONArray("units");
        sensorsJson = json.optJSONArray("sensors");
        // Steps are loaded straight into the steps list without taking its lock; conditions are
        // rebuilt under their lock below.
        SceneRef.loadSceneRefs(domain.casa, steps, json.optJSONArray("steps"), type, null);
        synchronized (conditions) {
            conditions.clear();
            JSONArray conds = json.optJSONArray("conditions");
            for (int i = 0; conds != null && i < conds.length(); i++) {
                JSONObject cond = conds.optJSONObject(i);
                if (cond != null) {
                    SceneCondition c = new SceneCondition(domain.casa);
                    TimeSchedule time = TimeSchedule.fromJson(domain.casa, cond.optJSONObject("time"));
                    if (time != null) {
                        c.schedule = time;
                    }
                    c.fadeDuration = cond.optInt("fade");
                    List<SceneRef> list = new ArrayList<>();
                    SceneRef.loadSceneRefs(domain.casa, list, cond.optJSONArray("steps"), SceneType.SceneTypeConditional, c);
                    c.setSteps(list);
                    conditions.add(c);
                }
            }
        }
        repeat = json.optBoolean("repeat");
        stays = json.optBoolean("stays");
        fadeTime = json.optInt("fadeTime");
        profileId = json.optInt("profile");
        ownerId = json.optInt("owner");
        int mode = json.optInt("daylightMode");
        // Out-of-range daylight modes fall back to DaylightModeNone; no change is marked after
        // reading.
        daylightMode = mode >= 0 && mode < ColorPoint.VALUES.length ? ColorPoint.VALUES[mode] : ColorPoint.DaylightModeNone;
        targetLux = json.optInt("targetLux");
        tolerance = (float) json.optDouble("tolerance", 0);
        changeRate = (float) json.optDouble("changeRate", 0);
        switchOnLux = json.optInt("switchOnLux");
        switchOffLux = json.optInt("switchOffLux");
        minLevel = (float) json.optDouble("minLevel", 0);
        useFullDimRange = json.optBoolean("fullDimRange");
        useLinkedSensors = json.optBoolean("linkedSensors");
        curve = ControlPointGraph.fromJson(json.optJSONObject("curve"));
    }

    @Override
    public void setPosition(int position, boolean notify) {
        // Returning on an unchanged position ends the propagation below, since site scenes already
        // at the new position stop the recursion.
        if (position == this.position) {
            return;
        }
        this.position = position;
        if (notify && network != null) {
            network.notifyChanged();
            domain.dispatchEvent(NetworkEvent.sceneWasChanged, this);
        }
        // propagate the position to the same scene in the other networks of the site
        Site site = getSite();
        int siteSceneId = this.siteSceneId;
        // E.g. moving to position 5 sets 5, with the same notify flag, on every scene with this
        // siteSceneId in the site's networks.
        if (site != null && siteSceneId > 0) {
            for (app.core.model.Unit network : site.networks) {
                Scene target = network.findSceneBySiteId(siteSceneId);
                if (target != null) {
                    target.setPosition(position, notify);
                }
            }
        }
    }

}
