/*
 * Computes where a popup starts along one axis, and which way its arrow points.
 */
package app.ui.layout;

public final class PopupPositioner {

    /**
     * Start of a popup of the given size centred on the anchor, moved inside the display when the
     * space before or after the anchor is too small.
     */
    public static int alignToAnchor(int anchor, int size, int spaceBefore, int spaceAfter) {
        int half = size / 2;
        // With anchor 500, size 200 and spaceBefore 50, half is 100, so the popup starts at 450,
        // the start of the available space.
        if (spaceBefore < half) {
            return anchor - spaceBefore;
        }
        // With spaceAfter 60, the popup ends at the anchor plus 60: 500 + 60 - 200 = 360.
        if (spaceAfter < size - half) {
            return anchor + spaceAfter - size;
        }
        return anchor - half;
    }

    /**
     * The side of the anchor the popup is placed on, with the rotation of the arrow image (which
     * points up) towards the anchor.
     */
    public enum PopupDirection {
        UP(180), DOWN(0), LEFT(90), RIGHT(270), NO_DIRECTION(0);

        public final float rotation;

        PopupDirection(float rotation) {
            this.rotation = rotation;
        }
    }
}
