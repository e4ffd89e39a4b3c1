/*
 * Holds one unit's value for a fixture parameter tag; the value can change, while the unit and tag
 * are fixed.
 */
package app.model;

/**
 * A unit's stored value for the fixture parameter with this tag.
 */
public class UnitParameter {
    public final Unit unit;
    public final int tag;
    public String value;

    public UnitParameter(Unit unit, int tag, String value) {
        this.unit = unit;
        this.tag = tag;
        this.value = value;
    }

    @Override
    public String toString() {
        return "UnitParameter(" + tag + "=" + value + ")";
    }
}
