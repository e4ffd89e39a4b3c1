/*
 * Pairs a unit with the control group state a scene sets for it; toString prints device id 0 when
 * no unit is set.
 */
package app.model;

/**
 * The state a scene gives one unit.
 */
public class SceneEntry {
    public Unit unit;
    public ControlGroup group;

    public SceneEntry(Unit unit, ControlGroup group) {
        this.unit = unit;
        this.group = group;
    }

    @Override
    public String toString() {
        return "SceneEntry(unit=" + (unit != null ? unit.deviceId : 0) + ", state=" + group + ")";
    }
}
