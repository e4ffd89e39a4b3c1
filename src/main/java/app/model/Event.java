/*
 * Holds one scheduled timer with its schedule, fade and target scenes, tied to the network that
 * stores it. Edits work on a copy (copy, copyFrom) and come back through save. save either merges
 * into the stored event with the same id and raises its revision, or adds the event. attachTo and
 * delete add and remove the event through the network. The targets list is locked for every
 * access, and getTargets hands out a snapshot.
 */
package app.model;

import app.core.model.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * A timer of a network: between startTime and endTime (or for duration seconds after the start)
 * it runs its target scenes. id is the network-local id (1 to 255), siteId the id shared by the
 * copies of a site event in the site's networks, 0 for a local event. The network reads and
 * writes the JSON (app.core.model.Unit importEvents/exportEvents).
 */
public class Event implements Displayable {
    public app.core.model.Unit network;
    public int id;
    public int siteId;
    /**
     * Raised by save on the stored event. copyFrom leaves it alone, so only copy carries it over.
     */
    public int revision = 1;
    public boolean enabled = true;
    public boolean overridePresence;
    public TimeSchedule startTime;
    public TimeSchedule endTime;
    public EventType type = EventType.VALUES[0];
    public int duration;
    public int fadeTime;
    public final List<SceneRef> targets = new ArrayList<>();
    // id of the event this one was copied from, 0 when none
    public int copySource;

    public Event(app.core.model.Unit network) {
        this.network = network;
    }

    public List<SceneRef> getTargets() {
        synchronized (targets) {
            // A new list, so callers can iterate while another thread changes the targets.
            return new ArrayList<>(targets);
        }
    }

    public void setTargets(List<SceneRef> list) {
        synchronized (targets) {
            // Skipping the own list matters: clearing targets first would empty the very list
            // being copied from, leaving no targets.
            if (list != targets) {
                targets.clear();
                targets.addAll(list);
            }
        }
    }

    public void addSceneRef(SceneRef ref) {
        synchronized (targets) {
            targets.add(ref);
        }
    }

    public void removeSceneRef(SceneRef ref) {
        synchronized (targets) {
            targets.remove(ref);
        }
    }

    public void setCopySource(int id) {
        copySource = id;
    }

    /**
     * The site of a site event, null for a local one.
     */
    public Site getSite() {
        return siteId > 0 && network != null ? network.site : null;
    }

    /**
     * Copies every field except network and id; schedules and targets are copied, not shared.
     */
    public void copyFrom(Event e) {
        siteId = e.siteId;
        enabled = e.enabled;
        overridePresence = e.overridePresence;
        // Schedules are copied, so editing the copy's times cannot change the original's.
        startTime = e.startTime != null ? e.startTime.copy() : null;
        endTime = e.endTime != null ? e.endTime.copy() : null;
        type = e.type;
        duration = e.duration;
        fadeTime = e.fadeTime;
        copySource = e.copySource;
        // getTargets gives a snapshot of e's list, and its refs are copied before they replace
        // this event's targets.
        setTargets(SceneRef.copyList(e.getTargets()));
    }

    public Event copy() {
        Event e = new Event(network);
        e.id = id;
        e.revision = revision;
        e.copyFrom(this);
        return e;
    }

    /**
     * Stores this (edited) event in its network: over the event with the same id, which gets a
     * new revision, or as a new event when there is none.
     */
    public void save() {
        // An id of 0 or less is never looked up, so such an event is always added as new.
        Event existing = id > 0 ? network.findEventById(id) : null;
        if (existing == null) {
            network.addEvent(this, true);
        } else {
            // When the stored event is this object, only the revision changes and copying onto
            // itself is skipped.
            if (existing != this) {
                existing.copyFrom(this);
            }
            // Only the stored object's revision rises. If this is a separate copy, its own
            // revision stays as it was.
            existing.revision++;
            network.notifyChanged();
        }
    }

    /**
     * Whether the event runs automation now for the unit (any unit for null): it is enabled and
     * one of its target scenes holds the unit.
     */
    public boolean isAutomated(Unit unit) {
        if (!enabled) {
            return false;
        }
        for (SceneRef ref : getTargets()) {
            // Targets whose scene is null are skipped, so an event that points only at missing
            // scenes is not automated.
            if (ref.scene != null && (unit == null || ref.scene.containsUnit(unit))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes this event one of the network's events.
     */
    public void attachTo(app.core.model.Unit network) {
        this.network = network;
        network.addEvent(this, false);
    }

    public void delete() {
        network.removeEvent(this, true);
    }

    /**
     * The start as the schedule list shows it, e.g. "Mo, Tu 09:00".
     */
    @Override
    public String name() {
        // Without a start time the name is empty.
        return startTime != null ? startTime.describe() + " " + startTime.formatTime() : "";
    }

    @Override
    public String toString() {
        return "Event(id=" + id + ", sid=" + siteId + ", rev=" + revision + ", enabled=" + enabled + ", start=" + startTime
                + ", end=" + endTime + ", duration=" + duration + ", targets=" + targets + ")";
    }
}
