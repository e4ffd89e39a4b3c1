/*
 * Places a unit on a photo by a fractional box, and takes itself off that photo's control list
 * when removed, telling its network.
 */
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
        // The rectangle is copied, so later changes to the caller's RectF do not move this
        // placement.
        frame = new RectF(bounds);
    }

    public void clearUnit() {
        unit = null;
    }

    /**
     * Takes the control off its photo and tells the network.
     */
    public void remove() {
        // photo is read once into a local, so the null check and the removal act on the same photo
        // even if the field changes meanwhile.
        Photo p = photo;
        if (p != null) {
            // The removal holds the list's monitor so it does not interleave with other code that
            // synchronizes on controls.
            synchronized (p.controls) {
                p.controls.remove(this);
            }
            network.notifyChanged();
        }
    }

    @Override
    public String toString() {
        // An unset unit prints as device 0.
        return "FixtureRef(unit=" + (unit != null ? unit.deviceId : 0) + ", frame=" + frame + ")";
    }
}
