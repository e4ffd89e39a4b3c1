/*
 * Draws a control point curve with GraphView. When graphType is steps, getValues turns the points
 * in range into a staircase and records every inserted corner. registerDataPoint keeps those
 * corners out of the tap lookup that findPoint uses. draw adds a circle over the selected point,
 * placed by toViewCoords.
 */
package app.ui.pages;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import app.model.AxisSettings;
import app.model.GraphType;

import veldenia.ambi.model.ControlPoint;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Line series of a control point curve as the graph pages draw it: polyline or steps by graphType,
 * and the selected point ringed in pointStyle.
 */
public class ControlPointSeries extends LineGraphSeries<ControlPoint> {
    public GraphType graphType = GraphType.GraphTypePolyline;
    public Paint.Style pointStyle = Paint.Style.FILL;
    /**
     * Point circled on top of the line; null draws no circle. It is drawn at its own coordinates,
     * so it need not belong to the series.
     */
    public ControlPoint selected;
    /**
     * Corner points added for the steps form. They are drawn but can not be picked.
     */
    public final Set<ControlPoint> corners = Collections.newSetFromMap(new IdentityHashMap<ControlPoint, Boolean>());

    public ControlPointSeries() {
    }

    public ControlPointSeries(ControlPoint[] points) {
        super(points);
    }

    /**
     * The grid labels of both axes come from their AxisSettings.
     */
    public static void setAxes(GraphView graph, final AxisSettings xAxis, final AxisSettings yAxis) {
        graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // The graph's double value is narrowed to float before the axis formats it.
                return (isValueX ? xAxis : yAxis).formatLabel((float) value);
            }
        });
    }

    /**
     * View pixels of a point in data values, the inverse of GraphFragment.toDataCoords.
     */
    public static double[] toViewCoords(GraphView graph, PointF point) {
        Viewport viewport = graph.getViewport();
        double minX = viewport.getMinX(false);
        double maxX = viewport.getMaxX(false);
        double minY = viewport.getMinY(false);
        double maxY = viewport.getMaxY(false);
        // X grows from left to right. With a viewport of 0 to 10, content left 20 and width 200, x
        // = 5 gives 20 + 5 * 200 / 10 = 120. Both axes need max above min.
        double x = graph.getGraphContentLeft() + (point.x - minX) * graph.getGraphContentWidth() / (maxX - minX);
        // Y is flipped because view pixels grow downward: top 10, height 100, range 0 to 50 and y
        // = 10 give 10 + 100 - 10 * 100 / 50 = 90.
        double y = graph.getGraphContentTop() + graph.getGraphContentHeight() - (point.y - minY) * graph.getGraphContentHeight() / (maxY - minY);
        return new double[]{x, y};
    }

    public ControlPoint findPoint(float x, float y) {
        // Uses GraphView's lookup of registered points near the tap, so step corners are never
        // returned.
        return findDataPoint(x, y);
    }

    @Override
    public Iterator<ControlPoint> getValues(double from, double until) {
        Iterator<ControlPoint> values = super.getValues(from, until);
        if (graphType != GraphType.GraphTypeSteps) {
            return values;
        }
        // A step keeps the level of a point until the next point's x.
        corners.clear();
        // Example: points (0,1), (2,3), (5,2) come out as (0,1), (2,1), (2,3), (5,3), (5,2). The
        // corners are new objects, and the series' own points are left unchanged.
        List<ControlPoint> steps = new ArrayList<>();
        ControlPoint previous = null;
        while (values.hasNext()) {
            ControlPoint point = values.next();
            if (previous != null) {
                ControlPoint corner = new ControlPoint(point.x, previous.y);
                corners.add(corner);
                steps.add(corner);
            }
            steps.add(point);
            previous = point;
        }
        return steps.iterator();
    }

    @Override
    protected void registerDataPoint(float x, float y, ControlPoint dataPoint) {
        // The set compares by identity, so only the inserted corner objects are skipped, even when
        // a real point has the same coordinates.
        if (!corners.contains(dataPoint)) {
            super.registerDataPoint(x, y, dataPoint);
        }
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale) {
        super.draw(graphView, canvas, isSecondScale);
        if (selected != null) {
            double[] position = toViewCoords(graphView, selected);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getColor());
            paint.setStyle(pointStyle);
            paint.setStrokeWidth(getThickness());
            // The circle's radius is 1.5 times the data point radius, drawn in the series colour
            // and thickness; FILL gives a disc, STROKE a ring.
            canvas.drawCircle((float) position[0], (float) position[1], getDataPointsRadius() * 1.5f, paint);
        }
    }
}
