package app.model;

import android.graphics.RectF;

/**
 * A unit placed on a photo: frame is its box in fractions of the image (0 to 1).
 */
public class FixtureRef {
    public final app.core.model.Unit network;
    public Photo photo;
    public Unit unit;
    public RectF frame;

    public FixtureRef(app.core.model.Unit network) {
        this.network = network;
    }

    public void setBounds(RectF bounds) {
        frame = new RectF(bounds);
    }

    public void clearUnit() {
        unit = null;
    }

    @Override
    public String toString() {
        return "FixtureRef(unit=" + (unit != null ? unit.deviceId : 0) + ", frame=" + frame + ")";
    }
}
