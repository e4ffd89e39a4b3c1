/*
 * Holds one scheduled condition with its steps and an entry for itself, and keeps each step linked
 * back to it. Steps are guarded by the list's own monitor: getSteps hands out a copy and setSteps
 * replaces the contents, so callers never iterate the live list. copy builds a fresh condition,
 * then overwrites the default schedule and fade, and passes the copied steps through setSteps.
 */
package app.model;

import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition of a conditional scene: at the times of schedule its steps run, fading in over
 * fadeDuration seconds. Steps point back at their condition through SceneRef.fadeCurve; ownRef
 * is the list entry that stands for the condition itself.
 */
public class SceneCondition {
    public final Casa casa;
    public TimeSchedule schedule;
    public int fadeDuration;
    public final SceneRef ownRef;
    public final List<SceneRef> steps = new ArrayList<>();

    /**
     * A new condition runs on every weekday from 08:00.
     */
    public SceneCondition(Casa casa) {
        this.casa = casa;
        schedule = new TimeSchedule(casa);
        schedule.dateType = DateType.DateTypeWeekdays;
        schedule.weekdays = TimeSchedule.ALL_DAYS_MASK;
        schedule.timeType = TimeType.TimeTypeHourMinute;
        schedule.hour = 8;
        // The self-entry is marked conditional through levelCurve and points back here through
        // fadeCurve, the same field the steps use.
        ownRef = new SceneRef(casa, null);
        ownRef.levelCurve = SceneType.SceneTypeConditional;
        ownRef.fadeCurve = this;
    }

    public List<SceneRef> getSteps() {
        synchronized (steps) {
            // The copy is made under the lock, so later changes to steps do not affect the
            // caller's list.
            return new ArrayList<>(steps);
        }
    }

    /**
     * Each step is tied to this condition.
     */
    public void setSteps(List<SceneRef> list) {
        synchronized (steps) {
            steps.clear();
            for (SceneRef ref : list) {
                // Each incoming ref is pointed at this condition, replacing any condition it was
                // linked to before.
                ref.fadeCurve = this;
                steps.add(ref);
            }
        }
    }

    public SceneCondition copy() {
        SceneCondition copy = new SceneCondition(casa);
        // A null schedule stays null in the copy instead of keeping the constructor's default.
        copy.schedule = schedule != null ? schedule.copy() : null;
        copy.fadeDuration = fadeDuration;
        // The refs returned by SceneRef.copyList are linked to the new condition by setSteps.
        copy.setSteps(SceneRef.copyList(getSteps()));
        return copy;
    }
}
