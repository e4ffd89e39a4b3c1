/*
 * Lets one set of controls drive a single unit or many. Each capability has a has-method that is
 * true when any unit has it, and a getter that averages only the units that have it. Its setter
 * passes the value to every unit as it is. An empty set gives false from the has-methods and 0
 * from the averages, or 0.5 for colour balance.
 */
package app.model;

import android.graphics.PointF;

import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

import java.util.List;

/**
 * What the light controls act on: one unit, or a set of units such as a cell, a photo or a
 * selection. Levels are 0 to 1. The defaults work on getUnits(): a read averages the units that
 * have the control, a write goes to every unit.
 */
public interface Fixture2 {
    List<Unit> getUnits();

    default boolean isGroup() {
        return true;
    }

    default int getChildCount() {
        // Counts units, so a single-unit fixture reports 1.
        return getUnits().size();
    }

    // dimmer: getAverageLevel is the current level, dim writes it; getLevel and setLevel are what a
    // slider reads and writes
    default boolean hasSensor() {
        for (Unit u : getUnits()) {
            if (u.hasSensor()) {
                return true;
            }
        }
        return false;
    }

    default boolean isDimmable() {
        // Dimmable exactly when some unit reports hasSensor.
        return hasSensor();
    }

    default float getAverageLevel() {
        float sum = 0;
        int n = 0;
        for (Unit u : getUnits()) {
            // Only units with hasSensor count: levels 0.2 and 0.6 average to 0.4, and a third unit
            // without the control does not pull that down.
            if (u.hasSensor()) {
                sum += u.getAverageLevel();
                n++;
            }
        }
        return n > 0 ? sum / n : 0;
    }

    default void dim(float level) {
        for (Unit u : getUnits()) {
            // Every unit gets the level, including those that hasSensor leaves out of the average.
            u.dim(level);
        }
    }

    default float getLevel() {
        return getAverageLevel();
    }

    default void setLevel(float level) {
        dim(level);
    }

    default void restoreLevel() {
        for (Unit u : getUnits()) {
            u.restoreLevel();
        }
    }

    /**
     * Off when lit, otherwise back to the last level.
     */
    default void toggle() {
        // Any unit above 0 lifts the average above 0, so one lit unit is enough to turn the whole
        // set off.
        if (getAverageLevel() > 0f) {
            dim(0f);
        } else {
            // With the average at exactly 0, each unit restores its own last level.
            restoreLevel();
        }
    }

    /**
     * Does nothing unless an implementor overrides it.
     */
    default void reset() {
    }

    // colour temperature in kelvin
    /**
     * Writes the lowest minimum and the highest maximum of the units into range[0] and range[1];
     * a null range only asks whether any unit has the control.
     */
    default boolean getKelvinRange(int[] range) {
        boolean found = false;
        // r is reused for each unit, and range stays untouched until the first unit that has the
        // control.
        int[] r = new int[2];
        for (Unit u : getUnits()) {
            if (u.getKelvinRange(r)) {
                if (range != null) {
                    // The first unit sets both bounds and later ones widen them: 2700–5000 K and
                    // 3000–6500 K give 2700–6500 K.
                    range[0] = found ? Math.min(range[0], r[0]) : r[0];
                    range[1] = found ? Math.max(range[1], r[1]) : r[1];
                }
                found = true;
            }
        }
        return found;
    }

    default int getKelvin() {
        // Summed in a long so that many kelvin values cannot overflow. The result is the truncated
        // mean, so 2700 and 4001 give 3350.
        long sum = 0;
        int n = 0;
        for (Unit u : getUnits()) {
            // A null range only asks whether the unit has the control; nothing is written.
            if (u.getKelvinRange(null)) {
                sum += u.getKelvin();
                n++;
            }
        }
        return n > 0 ? (int) (sum / n) : 0;
    }

    default void setKelvin(int kelvin) {
        for (Unit u : getUnits()) {
            u.setKelvin(kelvin);
        }
    }

    // vertical (height) control
    default boolean hasVertical() {
        for (Unit u : getUnits()) {
            if (u.hasVertical()) {
                return true;
            }
        }
        return false;
    }

    default float getVerticalLevel() {
        float sum = 0;
        int n = 0;
        for (Unit u : getUnits()) {
            if (u.hasVertical()) {
                sum += u.getVerticalLevel();
                n++;
            }
        }
        return n > 0 ? sum / n : 0;
    }

    default void setVerticalLevel(float level) {
        for (Unit u : getUnits()) {
            u.setVerticalLevel(level);
        }
    }

    // white channel
    default boolean hasRelay() {
        for (Unit u : getUnits()) {
            if (u.hasRelay()) {
                return true;
            }
        }
        return false;
    }

    default float getBrightness() {
        float sum = 0;
        int n = 0;
        for (Unit u : getUnits()) {
            if (u.hasRelay()) {
                sum += u.getBrightness();
                n++;
            }
        }
        return n > 0 ? sum / n : 0;
    }

    default void setBrightness(float level) {
        for (Unit u : getUnits()) {
            u.setBrightness(level);
        }
    }

    // balance between white and colour
    default boolean hasThermostat() {
        for (Unit u : getUnits()) {
            if (u.hasThermostat()) {
                return true;
            }
        }
        return false;
    }

    default float getColorBalance() {
        float sum = 0;
        int n = 0;
        for (Unit u : getUnits()) {
            if (u.hasThermostat()) {
                sum += u.getColorBalance();
                n++;
            }
        }
        return n > 0 ? sum / n : 0.5f;
    }

    default void setColorBalance(float balance) {
        for (Unit u : getUnits()) {
            u.setColorBalance(balance);
        }
    }

    // colour
    /**
     * Ordinals combine as bits, so units with a mixer and units with xy give ColorSupportHSXY.
     */
    default ColorMode getColorSupport() {
        int bits = 0;
        for (Unit u : getUnits()) {
            // The ordinals are ORed together. An empty set gives values()[0], and units that each
            // bring one bit add up to the combined constant.
            bits |= u.getColorSupport().ordinal();
        }
        return ColorMode.values()[bits];
    }

    default boolean hasXyControl() {
        // Bit 2 set means at least one unit brought xy support into the combined mode.
        return (getColorSupport().ordinal() & 2) != 0;
    }

    /**
     * The display colour (ARGB) of the first unit, or 0 without units.
     */
    default int getCurrentLevel() {
        List<Unit> units = getUnits();
        // Only the first unit counts, so a mixed set shows that unit's colour.
        return units.isEmpty() ? 0 : units.get(0).getCurrentLevel();
    }

    default void setColor(int color) {
        for (Unit u : getUnits()) {
            u.setColor(color);
        }
    }

    default PointF getCenter() {
        for (Unit u : getUnits()) {
            // The first unit whose fixture type has xy colour gives the centre. Without one, a
            // fixed default point is returned.
            if (u.fixtureType.colorXy != null) {
                return u.getCenter();
            }
        }
        return new PointF(0.375f, 0.375f);
    }

    default void setXY(float x, float y) {
        for (Unit u : getUnits()) {
            u.setXY(x, y);
        }
    }

    // other capabilities
    default boolean hasParameters() {
        for (Unit u : getUnits()) {
            if (u.fixtureType.hasParameters()) {
                return true;
            }
        }
        return false;
    }

    default boolean hasMultipleControls() {
        for (Unit u : getUnits()) {
            if (u.hasMultipleControls()) {
                return true;
            }
        }
        return false;
    }

    default boolean hasLabels() {
        for (Unit u : getUnits()) {
            if (u.hasLabels()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text for a control label: the resource text when resId is above 0, else v.
     */
    default String resolveLabel(String v, int resId, Casa casa) {
        // casa is used only for the lookup, and v is ignored whenever resId is positive.
        return resId > 0 ? UiUtils.getString(casa, resId) : v;
    }
}
