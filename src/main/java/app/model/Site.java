/*
 * Models a site that groups networks and derives site-wide data from them. fromJson builds a site
 * and, when partial is set, imports and attaches its networks. The collect methods then merge the
 * networks' scenes and site events by their site ids, createControl wraps scenes in site-level
 * controls, and getCells assembles the cell tree from each network's root. refreshLimits records
 * the highest site ids in use, and allocatePosition hands out scene ids above them.
 */
package app.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Site implements AccountItem {
    public final Domain domain;

    public String id;
    public String name;
    public String address;
    public int icon;

    /**
     * Every derived view here walks this list in order, so the first network wins where site ids
     * clash.
     */
    public List<app.core.model.Unit> networks;
    public Cell cells;

    /**
     * Highest site event id and site scene id seen by refreshLimits, which never lowers them;
     * allocatePosition advances maxPosition further.
     */
    public int maxIndex;
    public int maxPosition;

    public static Site fromJson(JSONObject json, Domain domain, boolean partial) {
        Site site = new Site(domain);
        site.id = json.optString("id", null);
        site.name = json.optString("name", null);
        site.address = json.optString("address", null);
        site.icon = json.optInt("icon");
        // Networks are imported only for partial input; otherwise the site comes back with an
        // empty network list. Each imported network is pointed at this site before being added.
        if (partial) {
            JSONArray networks = json.optJSONArray("networks");
            if (networks != null) {
                int n = networks.length();
                if (n > 0) {
                    for (int i = 0; i < n; i++) {
                        app.core.model.Unit network = domain.importNetwork(networks.optJSONObject(i));
                        network.setSite(site, false);
                        site.networks.add(network);
                    }
                }
            }
        }
        return site;
    }

    @Override
    public Bitmap getIcon() {
        Resources res = domain.casa.getResources();
        return BitmapFactory.decodeResource(res, R.drawable.icon_sites);
    }

    /**
     * Drops the site's cell tree; getCells builds it again.
     */
    public void release() {
        cells = null;
    }

    public void reloadNetworks() {
        for (app.core.model.Unit network : networks) {
            // Only networks that are not ready are deactivated; ready ones are not touched.
            if (!network.isReady())
                network.deactivate();
        }
    }

    /**
     * Activates every network, ready or not.
     */
    public void updateNetworks() {
        for (app.core.model.Unit network : networks) {
            network.activate();
        }
    }

    /**
     * One event per distinct site event id across all networks; the first network in list order
     * supplies it.
     */
    public List<ScheduleBasedEvent> collectSlots() {
        List<ScheduleBasedEvent> ret = new ArrayList<>();
        for (app.core.model.Unit network : networks) {
            for (Event slot : network.getSiteEvents()) {
                boolean found = false;
                if (!ret.isEmpty()) {
                    for (Event slot2 : ret) {
                        if (slot.siteId == slot2.siteId) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    ret.add(new ScheduleBasedEvent(this, slot));
                }
            }
        }
        return ret;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        if (address != null)
            json.put("address", address);
        json.put("icon", icon);
    }

    public JSONObject exportJson() {
        JSONObject json = new JSONObject();
        try {
            if (id != null)
                json.put("id", id);
            if (name != null)
                json.put("name", name);
            if (address != null)
                json.put("address", address);
            json.put("icon", icon);
            // Unlike writeJson, the export also carries the domain token.
            json.put("token", domain.token);
        } catch (JSONException e) {
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    public Cell getCells() {
        // The root is created once and kept until release or refreshLimits clears it; each call
        // then adds every network's root cell to it again with addChild.
        if (cells == null)
            cells = new Cell(domain);
        for (app.core.model.Unit network : networks)
            cells.addChild(network.cellRoot, false);
        // A cell built from fixed JSON at position 1000 is added when some unit cell exists
        // anywhere in the tree but no all-units cell is a direct child.
        if (cells.findCellOfType(CellType.CellTypeUnit, true) != null) {
            if (cells.findCellOfType(CellType.CellTypeAllUnits, false) == null) {
                Cell allCell = new Cell(domain);
                try {
                    allCell.readJson(new JSONObject("{\"type\":3,\"position\":1000}"));
                } catch (JSONException e) {
                    Log2.error(this + " init: " + e, e);
                }
                cells.addChild(allCell, false);
            }
        }
        return cells;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Site))
            return false;
        Site s = (Site)o;
        // After the scalar fields and network counts agree, each network of this site must find a
        // partner by id in the other site, regardless of order.
        if (!Objects.equals(id, s.id) || !Objects.equals(name, s.name) || !Objects.equals(address, s.address)
                || icon != s.icon
                || networks.size() != s.networks.size())
            return false;
        for (app.core.model.Unit n : networks) {
            boolean found = false;
            for (app.core.model.Unit n2 : s.networks) {
                if (Objects.equals(n2.id, n.id)) {
                    // A matched network must also agree on uuid, hueMac, name and type.
                    if (!Objects.equals(n2.uuid, n.uuid) || !Objects.equals(n2.hueMac, n.hueMac)
                            || !Objects.equals(n2.name, n.name)
                            || n2.type != n.type) {
                        return false;
                    }
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * Moves maxPosition upward until no collected scene uses it; e.g. maxPosition 4 with scenes 5
     * and 6 in use returns 7 and leaves maxPosition at 7.
     */
    public int allocatePosition() {
        List<Scene> controls = collectElements();
        boolean taken;
        do {
            taken = false;
            maxPosition++;
            for (Scene cntrl : controls) {
                if (cntrl.siteSceneId == maxPosition) {
                    taken = true;
                    break;
                }
            }
        } while (taken);
        return maxPosition;
    }

    /**
     * One copy per siteSceneId, taken from the first network that has it; later scenes with that
     * id are skipped, not merged.
     */
    public List<Scene> collectElements() {
        List<Scene> result = new ArrayList<>();
        for (app.core.model.Unit network : networks) {
            for (Scene cntrl : network.getScenes()) {
                int pos = cntrl.siteSceneId;
                boolean found = false;
                for (Scene existing : result) {
                    if (existing.siteSceneId == pos) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    result.add(cntrl.copy());
            }
        }
        return result;
    }

    /**
     * Scenes sharing a siteSceneId are merged into the site control created for the first of them.
     * Scenes that createControl rejects are left out, and a later scene with the same id gets
     * another try. Hidden controls are removed only after merging, then the list is sorted.
     */
    public List<Scene> collectControls(boolean includeHidden) {
        List<Scene> result = new ArrayList<>();
        for (app.core.model.Unit network : networks) {
            for (Scene cntrl : network.getScenes()) {
                int pos = cntrl.siteSceneId;
                Scene mainControl = null;
                for (Scene existing : result) {
                    if (existing.siteSceneId == pos) {
                        mainControl = existing;
                        break;
                    }
                }
                if (mainControl != null) {
                    mainControl.merge(cntrl);
                } else {
                    cntrl = createControl(cntrl);
                    if (cntrl != null)
                        result.add(cntrl);
                }
            }
        }
        if (!includeHidden) {
            List<Scene> filteredResult = new ArrayList<>();
            for (Scene scene : result) {
                if (!scene.hidden)
                    filteredResult.add(scene);
            }
            result.clear();
            result.addAll(filteredResult);
        }
        return (List<Scene>) UiUtils.sorted(result);
    }

    /**
     * The site's controls as scene references, as the network's getUnassignedScenes gives its
     * own scenes (scene pickers of site events).
     */
    public List<SceneRef> getUnassignedScenes(boolean includeHidden) {
        List<SceneRef> list = new ArrayList<>();
        for (Scene scene : collectControls(includeHidden)) {
            list.add(new SceneRef(domain.casa, scene));
        }
        return list;
    }

    public Scene createControl(Scene cntrl) {
        // Scenes without a positive siteSceneId have no site counterpart. The type ordinal picks
        // the site class: 0 a scene, 1 a temperature control, 2 a photo control; any other gives
        // null.
        if (cntrl.siteSceneId > 0) {
            switch (cntrl.getType().ordinal()) {
                case 0:
                    SiteScene mainControl = new SiteScene(this, cntrl.siteSceneId, domain);
                    mainControl.copyFrom(cntrl);
                    return mainControl;
                case 1:
                    SiteTemperatureControl temperatureControl = new SiteTemperatureControl(this, cntrl.siteSceneId, domain);
                    temperatureControl.copyFrom(cntrl);
                    return temperatureControl;
                case 2:
                    SitePhotoControl mainPhotoControl = new SitePhotoControl(this, cntrl.siteSceneId, domain);
                    mainPhotoControl.copyFrom(cntrl);
                    return mainPhotoControl;
            }
        }
        return null;
    }

    /**
     * Each limit only grows, to the largest siteId of any event and siteSceneId of any scene;
     * clearing cells makes getCells build a fresh tree.
     */
    public void refreshLimits() {
        for (app.core.model.Unit network : networks) {
            int idx = 0;
            for (Event slot : network.getEvents())
                idx = Math.max(idx, slot.siteId);
            if (idx > maxIndex)
                maxIndex = idx;
        }
        for (app.core.model.Unit network : networks) {
            int pos = 0;
            for (Scene control : network.getScenesAll())
                pos = Math.max(pos, control.siteSceneId);
            if (pos > maxPosition)
                maxPosition = pos;
        }
        cells = null;
    }

    public Role getRole() {
        // Finds this site among the user's site grants by identity or by id; no user or no match
        // gives RoleDenied.
        User user = domain.user;
        if (user != null) {
            for (AccessControl ac : user.sites) {
                if (ac.extension == this || Objects.equals(((Site) ac.extension).id, id)) {
                    return ac.role;
                }
            }
        }
        return Role.RoleDenied;
    }

    public Site(Domain d) {
        domain = d;
        networks = new ArrayList<>();
        cells = null;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Site(id=%s, name=%s, address=%s, icon=%d, networks=%s)", id, name, address, icon, networks);
    }
}
