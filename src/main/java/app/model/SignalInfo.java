/*
 * Holds a network's manual-control options with their defaults and one WeekdayEntry per day, and
 * turns them into JSON. copy makes an independent object and copies the weekday entries too, so
 * edits on one never reach the other. equals compares every field and the weekday list in order.
 */
package app.model;

import app.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manual-control options of a network ("control" in its settings): whether units return to their
 * last levels, the startup, tap and dim durations (ms), how long manual changes hold
 * (behaviour, fadeout seconds) and the day and night times of each weekday.
 */
public class SignalInfo {
    public boolean useLastLevels = true;
    public int startupDuration = 1000;
    public int tapDuration = 300;
    public int dimDuration = 1000;
    public ControlBehaviour behaviour = ControlBehaviour.ManualControlBehaviourDefault;
    public boolean enabled;
    public boolean activateTimersAfterStartup;
    public int fadeout;
    /**
     * The constructor fills this in Weekday order, Sunday first; copy and equals rely on that
     * shared order.
     */
    public final List<WeekdayEntry> weekdays = new ArrayList<>();

    public SignalInfo() {
        for (Weekday day : Weekday.values()) {
            weekdays.add(new WeekdayEntry(day));
        }
    }

    public SignalInfo copy() {
        SignalInfo s = new SignalInfo();
        s.useLastLevels = useLastLevels;
        s.startupDuration = startupDuration;
        s.tapDuration = tapDuration;
        s.dimDuration = dimDuration;
        s.behaviour = behaviour;
        s.enabled = enabled;
        s.activateTimersAfterStartup = activateTimersAfterStartup;
        s.fadeout = fadeout;
        // The new object starts with seven fresh entries, so they are cleared before the copies go
        // in; otherwise it would hold fourteen.
        s.weekdays.clear();
        for (WeekdayEntry e : weekdays) {
            s.weekdays.add(e.copy());
        }
        return s;
    }

    /**
     * The keys the network reads back (app.core.model.Unit importJson); weekdays are written
     * with their Calendar day number.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("useLastLevels", useLastLevels);
            json.put("startupDuration", startupDuration);
            json.put("tapDuration", tapDuration);
            json.put("dimDuration", dimDuration);
            // The behaviour is written as its ordinal, so the order of ControlBehaviour must stay
            // fixed.
            json.put("behaviour", behaviour.ordinal());
            json.put("enabled", enabled);
            json.put("activateTimersAfterStartup", activateTimersAfterStartup);
            json.put("fadeout", fadeout);
            JSONArray days = new JSONArray();
            for (WeekdayEntry e : weekdays) {
                JSONObject day = new JSONObject();
                // Days are keyed by their Calendar number, not their list index: Sunday is written
                // as 1 and Saturday as 7.
                day.put("weekday", e.weekday.number);
                day.put("dayStart", e.startTime);
                day.put("dayEnd", e.endTime);
                day.put("dayTimeout", e.dayTimeout);
                day.put("nightTimeout", e.nightTimeout);
                days.put(day);
            }
            json.put("weekdays", days);
        } catch (JSONException e) {
            // A JSON error is logged, and the keys written so far are returned.
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SignalInfo)) {
            return false;
        }
        SignalInfo o = (SignalInfo) obj;
        return useLastLevels == o.useLastLevels && startupDuration == o.startupDuration && tapDuration == o.tapDuration
                && dimDuration == o.dimDuration && behaviour == o.behaviour && enabled == o.enabled
                && activateTimersAfterStartup == o.activateTimersAfterStartup && fadeout == o.fadeout
                && weekdays.equals(o.weekdays);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields that equals compares, which still gives equal objects equal
        // hashes.
        return Objects.hash(useLastLevels, startupDuration, tapDuration, dimDuration, behaviour, enabled, fadeout, weekdays);
    }
}
