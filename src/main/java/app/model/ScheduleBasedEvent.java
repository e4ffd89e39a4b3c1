/*
 * Keeps one site-wide event in step across all networks of a site, matching each network's copy by
 * siteId. save copies the event's fields into each network's copy, creates any missing copy, and
 * maps every target onto that network's scene with the same site scene id. delete removes each
 * copy. The slot constructor wraps an existing network copy, so edits made on it can be saved back
 * to every network.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An event of a whole site: one copy of it, with the same siteId, lives in every network of the
 * site. Its targets name scenes of one network; each network gets the scenes with the same site
 * scene id.
 */
public class ScheduleBasedEvent extends Event {
    public final Site site;

    public ScheduleBasedEvent(Site site) {
        super(null);
        this.site = site;
    }

    /**
     * Stands for the site event that slot is the copy of in one network.
     */
    public ScheduleBasedEvent(Site site, Event slot) {
        super(null);
        this.site = site;
        // Takes id and revision from the network copy, so the wrapper carries the same identity as
        // that copy.
        id = slot.id;
        revision = slot.revision;
        copyFrom(slot);
    }

    @Override
    public Site getSite() {
        return site;
    }

    @Override
    public Event copy() {
        ScheduleBasedEvent e = new ScheduleBasedEvent(site);
        e.id = id;
        e.revision = revision;
        e.copyFrom(this);
        return e;
    }

    /**
     * Removes the copy of the event from every network of the site.
     */
    @Override
    public void delete() {
        for (app.core.model.Unit network : site.networks) {
            Event e = network.findEventBySiteId(siteId);
            if (e != null) {
                network.removeEvent(e, true);
            }
        }
    }

    /**
     * Writes the event into every network of the site, creating the copy where a network has
     * none. A new site event first gets the next free site id.
     */
    @Override
    public void save() {
        // A siteId of 0 marks an event that was never saved. refreshLimits runs before maxIndex is
        // incremented, so with maxIndex 7 the event gets siteId 8.
        if (siteId == 0) {
            site.refreshLimits();
            siteId = ++site.maxIndex;
        }
        for (app.core.model.Unit network : site.networks) {
            Event e = network.findEventBySiteId(siteId);
            boolean added = e == null;
            if (added) {
                e = new Event(network);
            }
            e.copyFrom(this);
            List<SceneRef> refs = new ArrayList<>();
            for (SceneRef ref : getTargets()) {
                SceneRef r = ref.copy();
                // A target whose scene has no counterpart in this network is dropped there; a
                // target with no scene is kept as it is. For example, a target on site scene 4 is
                // kept only in networks that hold scene 4.
                r.scene = ref.scene != null ? network.findSceneBySiteId(ref.scene.siteSceneId) : null;
                if (ref.scene == null || r.scene != null) {
                    refs.add(r);
                }
            }
            e.setTargets(refs);
            if (added) {
                network.addEvent(e, true);
            } else {
                // An existing copy gets its revision raised and the network is told of the change;
                // a new copy goes through addEvent instead.
                e.revision++;
                network.notifyChanged();
            }
        }
    }
}
