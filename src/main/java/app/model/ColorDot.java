/*
 * Turns a palette position into an opaque, full-brightness colour on the wheel.
 */
package app.model;

import android.graphics.Color;

import veldenia.ambi.model.Domain;

/**
 * A stored colour of the palette under the colour wheel: x and y are its position on the wheel
 * (0 to 1, centre 0.5); the angle gives the hue and the distance from the centre the saturation.
 */
public class ColorDot {
    public final Domain host;
    public float x;
    public float y;

    public ColorDot(Domain host, float x, float y) {
        this.host = host;
        this.x = x;
        this.y = y;
    }

    public int getColor() {
        // Distances are measured from the wheel centre at 0.5, 0.5.
        float dx = x - 0.5f, dy = y - 0.5f;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        // atan2 gives -180 to 180 degrees, so negative angles are wrapped into 0 to 360 for HSV.
        if (hue < 0) {
            hue += 360f;
        }
        // The rim lies 0.5 from the centre, so the distance is doubled to reach 1. Corner
        // positions go past 1 and are capped, so x 1, y 0.5 gives hue 0, saturation 1 and pure
        // red.
        float sat = Math.min(1f, 2f * (float) Math.sqrt(dx * dx + dy * dy));
        return Color.HSVToColor(new float[] {hue, sat, 1f});
    }
}
