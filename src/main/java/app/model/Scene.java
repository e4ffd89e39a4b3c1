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

import org.json.JSONException;
import org.json.JSONObject;

public class Scene extends CellBase implements LevelListener, Displayable {
    public static final int[] sceneIconResIds = new int[]{
            R.drawable.scene00, R.drawable.scene01, R.drawable.scene02, R.drawable.scene03, R.drawable.scene04,
            R.drawable.scene05, R.drawable.scene06, R.drawable.scene07, R.drawable.scene08, R.drawable.scene09,
            R.drawable.scene10, R.drawable.scene11, R.drawable.scene12, R.drawable.scene13, R.drawable.scene14,
            R.drawable.scene15, R.drawable.scene16, R.drawable.scene17, R.drawable.scene18, R.drawable.scene19
    };

    public static final Bitmap[] sceneBitmaps = new Bitmap[sceneIconResIds.length];

    public final Domain domain;

    public SceneType type = SceneType.SceneTypeRegular;
    public app.core.model.Unit network;

    public int sceneId;
    public int siteSceneId;

    public int position;

    public int color;

    public int revision;
    public String name;
    public int icon;
    public boolean enabled;
    public boolean hidden;

    public static String joinNames(Iterable<Scene> scenes) {
        StringBuilder sb = new StringBuilder(80);
        for (Scene scene : scenes) {
            // A blank name adds a single space, so its slot still shows in the list, e.g. "A,  ,
            // B".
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

    public static Bitmap loadIcon(Casa casa, int iconIndex) {
        // Out-of-range indexes fall back to icon 0; each icon is decoded once and cached in the
        // static array shared by all scenes.
        int maskResId = iconIndex >= 0 && iconIndex < sceneIconResIds.length ? iconIndex : 0;
        Bitmap b = sceneBitmaps[maskResId];
        if (b == null) {
            b = sceneBitmaps[maskResId] = BitmapFactory.decodeResource(casa.getResources(), sceneIconResIds[maskResId]);
        }
        return b;
    }

    public Scene(app.core.model.Unit network, Domain domain) {
        this.network = network;
        this.domain = domain;
        color =  0xffffff;
        revision = 1;
    }

    /**
     * Collects this site scene's counterpart in every network of the site, skipping networks where
     * it has no members; empty for non-site scenes.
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

    public void setLevelForSite(float level) {
        for (Scene scene : getSiteScenes()) {
            scene.network.levelControl.setSceneLevel(level, scene);
        }
    }

    @Override
    public void setLevel(float level) {
        network.levelControl.setSceneLevel(level, this);
    }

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
        // Only the 24-bit RGB part is kept and alpha is dropped; the change event is posted only
        // when the value actually differs.
        argb &= 0xffffff;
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
    
    public void setColorPoint(ColorPoint point) {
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
        // The 18-character cap applies even when the name is kept, so an unforced call can still
        // shorten it.
        if (name != null && name.length() > 18) {
            name = name.substring(0, 18);
        }
        if (!force && UiUtils.hasText(name)) {
            return;
        }
        Casa casa = domain.casa;
        app.core.model.Unit network = this.network;
        // Without its own network, the scene checks names against the first network of its site;
        // with neither, the name stays as it is.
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
        int defaultNameResId = R.string.scene_default_name;
        if (getType() == SceneType.SceneTypeAnimation) {
            defaultNameResId = R.string.scene_animation_title;
        } else if (getType() == SceneType.SceneTypeConditional) {
            defaultNameResId = R.string.scene_conditional_title;
        }
        baseName = UiUtils.getString(casa, defaultNameResId);
        boolean baseNameIsNumeric = false;
        int numericBase = 0;
        if (name != null && !name.trim().isEmpty()) {
            baseName = name.trim();
            // Trailing digits and then spaces are stripped, so "Evening 3" gives the base
            // "Evening".
            while (!baseName.isEmpty() && Character.isDigit(baseName.charAt(baseName.length() - 1))) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }
            while (!baseName.isEmpty() && Character.isWhitespace(baseName.charAt(baseName.length() - 1))) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }
            // The name was all digits, e.g. "12": candidates then count up from it as 13, 14, ...
            if (baseName.isEmpty()) {
                baseName = name.trim();
                baseNameIsNumeric = true;
                numericBase = Integer.parseInt(baseName);
            }
        }
        // keeps the current name when no free candidate is found
        String newName = name;
        // A free base name wins outright, so a forced call on "Evening 3" yields "Evening" if that
        // is unused.
        if (network != null && network.findSceneByName(baseName) == null) {
            newName = baseName;
        } else {
            if (!baseNameIsNumeric && !baseName.isEmpty()) {
                baseName = baseName + " ";
            }
            if (network != null) {
                // Tries at most 48 candidates, "Evening 2" to "Evening 49"; if all are taken, the
                // current name is kept.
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
        // Adds full alpha to the stored RGB, e.g. 0x336699 becomes 0xff336699.
        return 0xff000000 | color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public ColorPoint getPoint() {
        return null;
    }
    
    public void setGroup(int membershipMask) {
    }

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
    }

    public void removeCondition(SceneCondition condition) {
    }


    public List<SceneCondition> getConditions() {
        return null;
    }

    @Override
    public float getAverageLevel() {
        return isEnabled() ? 1 : 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSceneGraph(ControlPointGraph graph) {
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

    public ColorMode getBaseColorMode() {
        return super.getColorSupport();
    }

    public void refreshControls() {
    }

    public void setRefs(List<SceneRef> newRefs) {
    }

    public void removeUnit(Unit unit) {
    }

    public void addUnit(Unit unit) {
    }

    public void removeSceneRef(SceneRef ref) {
    }

    public boolean containsUnit(Unit unit) {
        return false;
    }

    public boolean matchesScene(Scene scene) {
        return false;
    }

    /**
     * The network is only replaced when the source has one. Revision, type and enabled are not
     * copied.
     */
    public void copyFrom(Scene scene) {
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
    }

    public void refreshEnabled() {
        // Unassigned scenes keep their current enabled state. Otherwise the scene counts as
        // enabled while any unit in its network reports it as active.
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

    public List<SceneRef> getRefs() {
        return null;
    }

    public Site getSite() {
        app.core.model.Unit network = this.network;
        // Only scenes with a site ID belong to a site; local scenes always get null.
        return siteSceneId > 0 && network != null ? network.site : null;
    }

    public void init(int localId, int siteId, int position, app.core.model.Unit network) {
        this.sceneId = localId;
        this.siteSceneId = siteId;
        this.position = position;
        this.revision = 1;
        this.network = network;
        clear();
    }

    public void markChanged() {
        // Without a network nothing changes, not even the revision.
        if (network == null) {
            return;
        }
        // Once the revision reaches 2000, every further change also bumps the network generation.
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

    public void replaceWith(Scene scene) {
        copyFrom(scene);
        markChanged();
        refreshEnabled();
    }

    public void addOrUpdate(Scene scene) {
        Log2.debug(this + "addOrUpdate from " + scene);
        replaceWith(scene);
        // A zero ID after copying means the scene is not yet registered, so it is added to its
        // network.
        if (sceneId == 0) {
            network.addScene(this, 0, true);
        }
    }

    public int getDeviceCount(app.core.model.Unit network) {
        return 0;
    }

    public boolean anyEnabled() {
        for (Scene scene : getSiteScenes()) {
            if (scene.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void applyToNetwork() {
        network.storeScene(this, true);
    }

    public SceneType getType() {
        return this.type;
    }

    public boolean isSceneActive() {
        return false;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public float getLevel() {
        return 0;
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
    }

    public ControlPointGraph getGraph() {
        return  null;
    }

    public List<Unit> getUnits() {
        return null;
    }

    public int getSize() {
        return 0;
    }

    public List<SceneEntry> getFixtureStates() {
        return new ArrayList<>();
    }

    @Override
    public boolean isDimmable() {
        return false;
    }
    
    public void setFadeTime(float fadeTime) {
    }

    public void setHidden(boolean hidden) {
    }

    /**
     * The state event is posted only on an actual change.
     */
    public final void setEnabled(boolean enabled) {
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
            // Only the low 8 bits of the IDs are written, e.g. 260 is stored as 4.
            json.put("sceneID", sceneId & 0xff);
            json.put("siteSceneID", siteSceneId & 0xff);
            json.put("revision", revision);
            json.put("name", name);
            json.put("icon", icon);
            json.put("color", color);
            // The type is stored by ordinal, so the order of SceneType values must stay stable for
            // saved data to read back.
            json.put("type", type.ordinal());
            json.put("hidden", hidden);
        } catch (JSONException err) {
            Log2.error("failed to export scene " + this, err);
        }
        return json;
    }

    public void readJson(JSONObject json) {
        sceneId = json.optInt("sceneID");
        siteSceneId = json.optInt("siteSceneID");
        position = json.optInt("position");
        // A missing or zero revision is read as 1, the same value a new scene starts with.
        revision = json.optInt("revision");
        if (revision == 0) {
            revision = 1;
        }
        name = json.optString("name", null);
        icon = json.optInt("icon");
        // Missing color defaults to white; any alpha bits are dropped as in setColor.
        color = json.optInt("color", 0xffffff) & 0xffffff;
        int typeIndex = json.optInt("type", 0);
        // Unknown type indexes fall back to a regular scene.
        type = typeIndex >= 0 && typeIndex < SceneType.ALL.length ? SceneType.ALL[typeIndex] : SceneType.SceneTypeRegular;
        hidden = json.optBoolean("hidden");
    }

    @Override
    public void setPosition(int position, boolean notify) {
        // This early return also ends the propagation below, which can reach this same scene again
        // through its own network.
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
