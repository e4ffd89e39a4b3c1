/*
 * Gives every kind of cell the same set of light operations, all running over the list from
 * getUnitsOfCell. The base getUnits is empty, so these operations do nothing until a subclass
 * supplies units. setSaturation, setTemperature and setPositionIndex change each unit's local
 * state. applyChanges then asks each unit's gateway link to send it, so a caller changes values
 * first and applies afterwards.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of everything the light controls act on as a whole: grid cells, scenes, photos, unit
 * modes and the slider models of settings pages, which override getLevel and setLevel. Without
 * units of its own (getUnits), a control changes nothing. Changes go straight to the units;
 * Cell sends some of them through the network's level animator instead.
 */
public class CellBase implements Fixture2 {

    @Override
    public List<Unit> getUnits() {
        // A fresh list on every call, so callers may modify it without touching shared state.
        return new ArrayList<>();
    }

    /**
     * The units this cell stands for directly; a null unit list counts as empty.
     */
    public List<Unit> getUnitsOfCell() {
        List<Unit> units = getUnits();
        // Overrides of getUnits may return null; every loop below goes through this method and
        // never sees a null.
        return units != null ? units : new ArrayList<Unit>();
    }

    public List<Unit> getMembers() {
        return getUnitsOfCell();
    }

    public int getId() {
        return 0;
    }

    public String name() {
        return null;
    }

    /**
     * The colour saturation, that is the share of the white channel, on every unit.
     */
    public void setSaturation(float value) {
        for (Unit u : getUnitsOfCell()) {
            u.setBrightness(value);
        }
    }

    /**
     * value 0 to 1 over each unit's own kelvin range.
     */
    public void setTemperature(float value) {
        int[] range = new int[2];
        for (Unit u : getUnitsOfCell()) {
            if (u.getKelvinRange(range)) {
                // Maps value linearly onto the unit's range: for 2700 to 6500 K, 0.5 gives 4600 K.
                // Units whose getKelvinRange returns false are skipped.
                u.setKelvin(Math.round(range[0] + value * (range[1] - range[0])));
            }
        }
    }

    /**
     * Applies the mode with this index (Unit.modes) on every unit that has it.
     */
    public void setPositionIndex(int index) {
        for (Unit u : getUnitsOfCell()) {
            List<ControlTarget> modes = u.getModes();
            // A unit with fewer modes than index is skipped rather than failing, so mixed units
            // only partly follow.
            if (index >= 0 && index < modes.size()) {
                u.applyState(modes.get(index).getEffectiveGroup(), null);
            }
        }
    }

    /**
     * Sends the current states of the units.
     */
    public void applyChanges() {
        for (Unit u : getUnitsOfCell()) {
            // Each unit is scheduled on its own session's gateway link, so units of different
            // sessions go out through their own links.
            u.session.gatewayLink.scheduleApply(u);
        }
    }

    public void sendUpdate() {
        // Same behaviour as applyChanges.
        applyChanges();
    }
}
