/*
 * Colour helpers: gammaCorrect and limitChannel work on single channel values, while parseGamut
 * turns a JSON triangle of xy corners into a PointF[3]. isOutsideGamut tests points against that
 * triangle and clampToGamut snaps them onto it. A null gamut makes isOutsideGamut report every
 * point as inside; clampToGamut itself needs three non-null corners.
 */
package app.util;

import android.graphics.PointF;

import org.json.JSONArray;

import java.util.Collections;
import java.util.List;

/**
 * Colour math of the fixtures: gamma and the colour gamut triangle in CIE xy.
 */
public class Utils {

    /**
     * Linear light to the sRGB curve.
     */
    public static float gammaCorrect(float value) {
        // Below the break point the curve is linear (0.001 gives 0.01292); above it, it is a 1/2.4
        // power with an offset, so 1 maps to 1.055 - 0.055 = 1.
        return value <= 0.0031308f ? 12.92f * value : (float) (1.055 * Math.pow(value, 1 / 2.4) - 0.055);
    }

    public static float limitChannel(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * The three corners of a gamut given as [[x, y], [x, y], [x, y]]; null when there is none.
     */
    public static PointF[] parseGamut(JSONArray gamut) {
        // Any count other than three, or a missing corner, rejects the whole gamut.
        if (gamut == null || gamut.length() != 3) {
            return null;
        }
        PointF[] corners = new PointF[3];
        for (int i = 0; i < 3; i++) {
            JSONArray corner = gamut.optJSONArray(i);
            if (corner == null) {
                return null;
            }
            corners[i] = new PointF((float) corner.optDouble(0), (float) corner.optDouble(1));
        }
        return corners;
    }

    public static boolean isOutsideGamut(PointF point, PointF[] gamut) {
        if (gamut == null) {
            return false;
        }
        // Each value is the signed side of one edge, so mixed signs mean outside: for the triangle
        // (0,0),(1,0),(0,1) and the point (1,1), the first edge gives 1 and the second -1.
        float d1 = side(point, gamut[0], gamut[1]);
        float d2 = side(point, gamut[1], gamut[2]);
        float d3 = side(point, gamut[2], gamut[0]);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return negative && positive;
    }

    private static float side(PointF p, PointF a, PointF b) {
        return (p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y);
    }

    /**
     * Moves point to the nearest point on the gamut's edges.
     */
    public static void clampToGamut(PointF[] gamut, PointF point) {
        PointF best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            PointF a = gamut[i];
            PointF b = gamut[(i + 1) % 3];
            float dx = b.x - a.x;
            float dy = b.y - a.y;
            // t is the point's projection onto edge a to b, clamped to 0..1: edge (0,0)-(1,0) and
            // point (2,1) give t = 2, clamped to 1, so c = (1,0) at squared distance 2.
            float t = ((point.x - a.x) * dx + (point.y - a.y) * dy) / (dx * dx + dy * dy);
            t = Math.max(0f, Math.min(1f, t));
            PointF c = new PointF(a.x + t * dx, a.y + t * dy);
            float distance = (point.x - c.x) * (point.x - c.x) + (point.y - c.y) * (point.y - c.y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        // Points inside are moved onto an edge too, and the PointF is changed in place.
        point.set(best.x, best.y);
    }

    public static <T> List<T> toUnmodifiableList(List<T> list) {
        // A read-only view: later changes to list show through it.
        return Collections.unmodifiableList(list);
    }
}
