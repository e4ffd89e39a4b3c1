/*
 * Holds an ordered list of control points plus a drawing mode, and turns them into a value for any
 * x by clamping at the ends and stepping or interpolating between points (valueAt). Every access
 * to the list locks on the list itself, and readers such as valueAt, toJson and copyTo work on a
 * snapshot from getPoints, so they do not hold the lock while they compute. toJson and fromJson
 * store the curve as the graph type's ordinal plus a flat array of alternating x and y values.
 * copyPoints and copyTo give curves that share no point objects with this one.
 */
package app.model;

import android.graphics.PointF;

import app.util.Log2;

import veldenia.ambi.model.ControlPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A curve of control points in x order (circadian colour temperature over the day, daylight
 * response of a scene), drawn as a polyline or as steps. Access to points takes a lock on it.
 */
public class ControlPointGraph {
    /**
     * Kept in the order points were added, since nothing here sorts. valueAt's answer therefore
     * relies on callers adding points with rising x.
     */
    public final List<ControlPoint> points = new ArrayList<>();
    /**
     * Decides valueAt's result between points: steps keep the left point's y, and any other type
     * interpolates.
     */
    public GraphType graphType = GraphType.GraphTypePolyline;

    public void addPoint(ControlPoint point) {
        synchronized (points) {
            points.add(point);
        }
    }

    public int size() {
        synchronized (points) {
            return points.size();
        }
    }

    /**
     * Null for an index outside the curve.
     */
    public ControlPoint getPoint(int index) {
        synchronized (points) {
            // The check runs under the same lock as the read, so the size cannot change between
            // the check and the get.
            return index >= 0 && index < points.size() ? points.get(index) : null;
        }
    }

    public int indexOf(ControlPoint point) {
        synchronized (points) {
            return points.indexOf(point);
        }
    }

    public ControlPoint getLastPoint() {
        synchronized (points) {
            return points.isEmpty() ? null : points.get(points.size() - 1);
        }
    }

    /**
     * The points themselves, in a new list.
     */
    public ArrayList<ControlPoint> getPoints() {
        synchronized (points) {
            return new ArrayList<>(points);
        }
    }

    /**
     * A separate curve with copies of the points, so editing it leaves this one unchanged.
     */
    public ControlPointGraph copyPoints() {
        ControlPointGraph copy = new ControlPointGraph();
        copyTo(copy);
        return copy;
    }

    /**
     * Replaces the target's points with copies of these and takes over the graph type.
     */
    public void copyTo(ControlPointGraph target) {
        // The copies are built from a snapshot before the target's lock is taken, so at most one
        // lock is held at a time. Copying a curve onto itself also works, because the snapshot is
        // read before the clear.
        ArrayList<ControlPoint> copies = new ArrayList<>();
        for (ControlPoint p : getPoints()) {
            copies.add(new ControlPoint(p.x, p.y));
        }
        synchronized (target.points) {
            target.points.clear();
            target.points.addAll(copies);
        }
        target.graphType = graphType;
    }

    /**
     * The curve's value at x: the first or last y outside the points, else interpolated between
     * the neighbours (polyline) or the y of the point at or before x (steps). An empty curve gives
     * 0.
     */
    public float valueAt(float x) {
        List<ControlPoint> list = getPoints();
        if (list.isEmpty()) {
            return 0;
        }
        // prev starts at the first point. The loop below visits that point again, but x is already
        // above its x, so that pass only sets prev.
        PointF prev = list.get(0);
        if (x <= prev.x) {
            return prev.y;
        }
        for (PointF next : list) {
            if (x < next.x) {
                if (graphType == GraphType.GraphTypeSteps || next.x == prev.x) {
                    return prev.y;
                }
                // Linear interpolation: for points (0, 10) and (10, 20) and x = 4, this gives 10 +
                // 10 * 4 / 10 = 14. The steps type gives 10 for the same x.
                return prev.y + (next.y - prev.y) * (x - prev.x) / (next.x - prev.x);
            }
            prev = next;
        }
        // Reached when x is at or past the last point's x, so the last y holds from there on.
        return prev.y;
    }

    /**
     * {"type": graph type ordinal, "points": [x0, y0, x1, y1, ...]}
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", graphType.ordinal());
            JSONArray array = new JSONArray();
            for (ControlPoint p : getPoints()) {
                // Written as doubles; fromJson reads them back with optDouble and casts them to
                // float.
                array.put((double) p.x);
                array.put((double) p.y);
            }
            json.put("points", array);
        } catch (JSONException e) {
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    /**
     * Null for a null object. A trailing odd value is ignored and an unknown type reads as
     * polyline.
     */
    public static ControlPointGraph fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ControlPointGraph graph = new ControlPointGraph();
        // optInt gives 0 when "type" is missing or not a number, so such a curve takes the first
        // graph type.
        int type = json.optInt("type");
        GraphType[] types = GraphType.values();
        graph.graphType = type >= 0 && type < types.length ? types[type] : GraphType.GraphTypePolyline;
        JSONArray array = json.optJSONArray("points");
        if (array != null) {
            // Reads pairs only while both members exist: a 5-value array gives two points and
            // drops the fifth value. Entries that are not numbers read as NaN through optDouble.
            for (int i = 0; i + 1 < array.length(); i += 2) {
                graph.addPoint(new ControlPoint((float) array.optDouble(i), (float) array.optDouble(i + 1)));
            }
        }
        return graph;
    }

    @Override
    public String toString() {
        return "ControlPointGraph(" + graphType + ", " + points + ")";
    }
}
