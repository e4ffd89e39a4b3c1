/*
 * Wraps a unit and one of its controls so the pair can be listed and shown as a single item. Every
 * accessor tolerates a null unit or control.
 */
package app.model;

/**
 * One control of one unit, as the target of a unit-element action.
 */
public class ControlDescriptor implements RoundItem {
    public final Unit unit;
    public final FixtureControl control;

    public ControlDescriptor(Unit unit, FixtureControl control) {
        this.unit = unit;
        this.control = control;
    }

    @Override
    public String name() {
        // An empty title when no control is set.
        return control != null ? control.getTitle() : "";
    }

    @Override
    public String getDescription() {
        // Null rather than empty without a unit, unlike name.
        return unit != null ? unit.name() : null;
    }

    @Override
    public android.graphics.Bitmap getBitmap() {
        return unit != null ? unit.getIcon() : null;
    }

    /**
     * "Unit name: control title".
     */
    @Override
    public String toString() {
        // Missing parts become empty, so a descriptor with neither unit nor control prints ": ".
        return (unit != null ? unit.name() : "") + ": " + (control != null ? control.getTitle() : "");
    }
}
