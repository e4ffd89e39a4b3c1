/*
 * A full-screen editor for a graph of control points drawn by GraphView. onPopupLayoutChanged
 * builds the page: it forces sensor rotation, sets up the viewport from xAxis and yAxis, can
 * install a draggable vertical cursor, and creates seriesRenderer before refreshSeries draws
 * pointSeries. A tap selects a point, a drag moves it between its neighbours, a long press inserts
 * a point, and the trash button deletes one. The touch handlers share selection and drag state
 * through the fields across the events of one gesture. Done copies pointSeries into editedSeries
 * and reports it to callback, and onStop restores the saved orientation.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.AxisSettings;
import app.model.ControlPointGraph;
import app.model.GraphType;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import com.jjoe64.graphview.CursorMode;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// A page presenting a graph editor.
public class GraphFragment extends BaseFragment implements OnDataPointTapListener, View.OnTouchListener, View.OnLongClickListener {
    /**
     * Passed to toArray so the list's own toArray builds a ControlPoint array of the right size.
     */
    public static final ControlPoint[] EMPTY_POINTS = new ControlPoint[0];

    /**
     * -1 means no orientation was saved, and onStop then leaves the orientation unchanged.
     */
    public int savedOrientation = -1;

    public String title;
    /**
     * The working series that every gesture edits; editedSeries changes only when Done is pressed.
     */
    public ControlPointGraph pointSeries;
    public ControlPointGraph editedSeries;
    public GraphEditListener callback;
    public TextView labelView;
    public GraphView graphView;
    public AxisSettings xAxis;
    public AxisSettings yAxis;
    public ControlPointSeries seriesRenderer;
    public ActionBarHost actionBar;
    /**
     * The press position in data coordinates, which a long click inserts; a drag or a release
     * without a drag clears it.
     */
    public ControlPoint pendingPoint;
    public boolean cursorEnabled;
    /**
     * The view position where the gesture started, shifted by the offset, and compared with later
     * events to find a drag of 10 px or more.
     */
    public float anchorX, anchorY;
    /**
     * The gap from the finger to the grabbed point on screen, added to each later event so the
     * point keeps its distance from the finger instead of jumping under it.
     */
    public float offsetX, offsetY;
    public ControlPoint selectedPoint;
    /**
     * The point selected before the current gesture; a relayout selects it again if it is still in
     * pointSeries.
     */
    public ControlPoint focusedPoint;
    public boolean dragged;
    /**
     * When true, the next onStop keeps the current orientation; each onStop resets it to false.
     */
    public boolean restoreOrientation;

    /**
     * A vertical cursor line that runs from the graph value at the cursor's x down to a handle
     * below the content area, and is dragged by that handle.
     */
    public class VerticalCursorMode extends CursorMode {
        public float startX;

        public VerticalCursorMode(GraphView view) {
            super(view);
            mPaintLine.setColor(Color.BLACK);
            mPaintLine.setStrokeWidth(2.0f);
            // -1 marks a cursor that has not been placed yet; draw() places it on the first frame.
            mPosX = -1.0f;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            // Releasing the handle brings back the gesture help text and draws the handle as an
            // outline again.
            updateLabel(null);
            mCursorVisible = false;
            mGraphView.invalidate();
            return true;
        }

        @Override
        public void resetStyles() {

        }
        @Override
        public void onDown(MotionEvent event) {
            // The cursor handle lies outside the graph content area.
            if (!isOutsideGraph(event.getX(), event.getY())) {
                return;
            }

            startX = event.getX();
            // The value of mPosX from before the base call is put back, so a press never moves the
            // cursor. Only the deltas applied in onMove() move it.
            var oldX = mPosX;
            super.onDown(event);
            mPosX = oldX;

            // Shows the values at the cursor and snaps its dot onto the curve.
            updateCursor(true);
        }

        @Override
        public void onMove(MotionEvent event) {
            if (mCursorVisible) {
                var oldX = mPosX;
                super.onMove(event);
                // The cursor follows the finger's x movement since the previous event, not its
                // absolute x. Example: mPosX 200, startX 50, event x 65 gives mPosX 215, and 65
                // becomes the new startX.
                mPosX = oldX + (event.getX() - startX);
                startX = event.getX();
            }
            // When hidden, the cursor is still moved onto the curve, but the label is left alone.
            updateCursor(mCursorVisible);
        }

        public boolean isCursorVisible() {
            return mCursorVisible;
        }

        public final void clampCursorX() {
            mPosX = Math.max(mPosX, mGraphView.getGraphContentLeft());
            mPosX = Math.min(mPosX, mGraphView.getGraphContentLeft() + mGraphView.getGraphContentWidth());
        }

        /**
         * Converts the cursor's screen x to data x, reads the series value there, and maps the
         * result back to screen coordinates to get the dot's y. Polyline graphs interpolate
         * linearly; other types hold the left point's y. Example: points (0,0) and (10,20) at x 5
         * give y 10 as a polyline and 0 as a step. An x past the last point gives the last y.
         */
        public void updateCursor(boolean updateLabel) {
            if (mPosX == -1.0f) {
                return;
            }

            clampCursorX();
            var position = new ControlPoint(mPosX, mPosY);
            toDataCoords(position);

            // Look up the graph value at the cursor's x position.
            ControlPointGraph series = pointSeries;
            float x = position.x;
            List<ControlPoint> points = series.points;
            float y;
            // Holding the list's lock keeps removals and insertions under the same lock from
            // changing it during the scan.
            synchronized (points) {
                if (!series.points.isEmpty()) {
                    float prevX = series.points.get(0).x;
                    y = series.points.get(0).y;
                    int size = series.points.size();
                    for (int i = 1; i < size; i++) {
                        PointF next = series.points.get(i);
                        float nextX = next.x;
                        float nextY = next.y;
                        if (prevX <= x && x <= nextX) {
                            if (series.graphType == GraphType.GraphTypePolyline) {
                                y = (y * nextX - nextY * prevX + (nextY - y) * x) / (nextX - prevX);
                            }
                            break;
                        }
                        y = nextY;
                        prevX = nextX;
                    }
                } else {
                    // An empty series reads as 0.
                    y = 0.0f;
                }
            }
            position.y = y;
            if (updateLabel) {
                GraphFragment.this.updateLabel(position);
            }

            // Only the y of the converted position is used; mPosX stays the clamped screen x.
            GraphFragment.this.snapToGraph(position);

            mPosY = position.y;

            clampCursorX();

        }

        @Override
        public void draw(Canvas canvas) {
            if (mPosX == -1.0f) {
                // First placement puts the cursor at the horizontal middle of the content area.
                mPosX = GraphFragment.this.graphView.getGraphContentLeft() + GraphFragment.this.graphView.getGraphContentWidth()/2.0f;
                mPosY = 0.0f;
                updateCursor(false);
            }

            var minY = GraphFragment.this.graphView.getGraphContentTop();
            var maxY = minY + GraphFragment.this.graphView.getGraphContentHeight();
            // The line reaches five line thicknesses below the content area, where the handle
            // circle (radius four thicknesses) is drawn.
            maxY += seriesRenderer.getThickness() *5.0f;

            canvas.drawLine(mPosX, mPosY, mPosX, maxY, mPaintLine);

            // The handle is filled while it is being dragged and drawn as an outline otherwise.
            mPaintLine.setStyle(mCursorVisible ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(mPosX, mPosY, seriesRenderer.getThickness() *2.0f, mPaintLine);
            canvas.drawCircle(mPosX, maxY, seriesRenderer.getThickness() *4.0f, mPaintLine);
        }
    }

    @Override
    public boolean updateNavigation(boolean force) {
        if (!super.updateNavigation(force)) {
            return false;
        }

        final ActionBarHost actionBarHost = getActionBarController();
        if (actionBarHost != null) {
            actionBarHost.resetViews(false, this);
            // On large screens the Cancel button carries no text.
            String text = Casa.instance.isLargeScreen() ? "" : UiUtils.getString(
                    Casa.instance, R.string.btn_cancel);
            actionBarHost.setLeftText(text, "cancel", null, this, true);
            actionBarHost.setRightText(UiUtils.getString(
                    Casa.instance, R.string.btn_done_android), "done", null, this, true);
            actionBarHost.setTitle(title);
        }

        if (seriesRenderer != null) {
            // updateLabel also sets the page bar's trash button.
            updateLabel(seriesRenderer.selected);
        }

        actionBar.resetViews(false, this);
        actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.graph_switchForm),
                "config", null, this, true);

        actionBar.setTitle(null);

        return true;
    }
    @SuppressLint("WrongConstant")
    @Override
    public void onStop() {
        super.onStop();
        if (!restoreOrientation && savedOrientation != -1) {
            // Puts back the orientation saved before onPopupLayoutChanged switched to sensor
            // rotation.
            Casa.instance.setRequestedOrientation(savedOrientation);
        }

        restoreOrientation = false;
    }

    /**
     * The renderer highlights the point, focusedPoint remembers it, and the label shows its
     * values; null clears all three.
     */
    public final void selectPoint(ControlPoint point) {
        seriesRenderer.selected = point;
        focusedPoint = point;
        updateLabel(point);
        graphView.invalidate();
    }
    @Override
    public void onTap(Series series, DataPointInterface dataPoint) {
        selectPoint((ControlPoint) dataPoint);
    }

    /**
     * Maps a screen position inside the content area to data values, flipping y so that larger
     * values are higher. Example: content left 100, width 400, x range 0..10, screen x 300 gives
     * 5. Content top 50, height 200, y range 0..100, screen y 150 gives 50.
     */
    public void toDataCoords(ControlPoint position) {
        var left = graphView.getViewport().getMinX(false);
        var right = graphView.getViewport().getMaxX(false);
        var top = graphView.getViewport().getMinY(false);
        var bottom = graphView.getViewport().getMaxY(false);
        var width = graphView.getGraphContentWidth();
        var height = graphView.getGraphContentHeight();

        double fractX = (double) position.x - graphView.getGraphContentLeft();

        position.x = (float) (graphView.getViewport().getMinX(false) + fractX * (right - left) / width);

        double fractY = (double) graphView.getGraphContentTop() + height - position.y;

        position.y = (float) (graphView.getViewport().getMinY(false) + fractY * (bottom - top) / height);
    }

    public void updateLabel(ControlPoint point) {
        if (point != null) {
            labelView.setTextColor(Color.BLACK);
            labelView.setText(String.format(Locale.US, "%s: %s\n%s: %s",
                    xAxis.title, xAxis.formatLabel(point.x), yAxis.title, yAxis.formatLabel(point.y)));
        } else {
            labelView.setTextColor(UiUtils.getColor(Casa.instance, R.color.lightgray));
            labelView.setText(R.string.graph_gestureHelp);
        }

        // The trash button is active only while a point is selected and no other point is being
        // dragged.
        actionBar.setLeftText("", "trash",
                UiUtils.getDrawable(Casa.instance, R.drawable.icon_trash), this, seriesRenderer.selected != null &&
                        (selectedPoint == null || selectedPoint == seriesRenderer.selected));
    }

    /**
     * Moves the cursor onto the current curve, then rebuilds the drawn series from pointSeries.
     */
    public final void refreshSeries() {
        var cursorMode = (VerticalCursorMode) graphView.getCursorMode();
        if (cursorMode != null) {
            cursorMode.updateCursor(cursorMode.isCursorVisible());
        }

        graphView.removeAllSeries();

        ArrayList<ControlPoint> points = pointSeries.getPoints();

        if (!points.isEmpty()) {
            PointF last = pointSeries.getLastPoint();

            // When the last point is not at the axis end, an extra point one unit past xAxis.max
            // with the last y makes the line run on to the right edge.
            if (last.x != xAxis.max) {
                points.add(new ControlPoint(xAxis.max +1, last.y));
            }
        }

        seriesRenderer.graphType = pointSeries.graphType;
        ControlPoint[] array = points.toArray(EMPTY_POINTS);
        // Replace the series data and notify the graphs showing it.
        seriesRenderer.resetData(array);
        graphView.addSeries(seriesRenderer);
    }

    @Override
    public void onPopupLayoutChanged() {
        int oldOrientation = Casa.instance.getRequestedOrientation();
        // The page turns on sensor rotation. The earlier value is stored only when it differs, so
        // a repeated layout keeps the original value for onStop to restore.
        if (oldOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            savedOrientation = oldOrientation;
            Log2.debug("orientation=" + savedOrientation);
            Casa.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        View view = getView();
        if (view == null) {
            // No view yet.
            return;
        }

        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            // Subscribes this page to domain events through the dispatcher.
            dispatcher.register(this, null, -1L);
        }

        graphView = view.findViewById(R.id.graph_page_graph);
        if (cursorEnabled) {
            VerticalCursorMode mode = new VerticalCursorMode(graphView);
            // GraphView makes its own cursor in setCursorMode(true) only when it has none, so the
            // page's cursor is put in its place first.
            try {
                Field cursorField = GraphView.class.getDeclaredField("mCursorMode");
                cursorField.setAccessible(true);
                cursorField.set(graphView, mode);
            } catch (ReflectiveOperationException e) {
                Log2.error(this + " cursor: " + e, e);
            }
            graphView.setCursorMode(true);
        }
        labelView = view.findViewById(R.id.graph_page_label);

        actionBar = new ActionBarHost(Casa.instance, true);
        actionBar.inflateInto((ViewGroup)view.findViewById(R.id.graph_page_actionbar));

        graphView.setOnLongClickListener(this);

        Viewport viewport = graphView.getViewport();
        ViewGroup parent = (ViewGroup) graphView.getParent();
        // Lets drawing that extends past the graph view's bounds stay visible.
        parent.setClipChildren(false);


        // Fixed bounds keep the viewport at the axis ranges instead of fitting it to the data.
        viewport.setYAxisBoundsManual(true);
        viewport.setXAxisBoundsManual(true);

        ControlPointSeries.setAxes(graphView, xAxis, yAxis);
        viewport.setMinY(yAxis.min);
        viewport.setMaxY(yAxis.max);
        viewport.setMinX(xAxis.min);
        viewport.setMaxX(xAxis.max);

        GridLabelRenderer gridLabelRenderer = graphView.getGridLabelRenderer();
        gridLabelRenderer.setHorizontalAxisTitle(xAxis.title);
        gridLabelRenderer.setVerticalAxisTitle(yAxis.title);

        gridLabelRenderer.setHorizontalLabelsVisible(true);
        gridLabelRenderer.setVerticalLabelsVisible(true);
        gridLabelRenderer.setNumHorizontalLabels(xAxis.tickCount);
        gridLabelRenderer.setNumVerticalLabels(yAxis.tickCount);

        gridLabelRenderer.setHorizontalLabelsColor(Color.BLACK);
        gridLabelRenderer.setVerticalLabelsColor(Color.BLACK);
        gridLabelRenderer.setVerticalAxisTitleColor(Color.BLACK);
        gridLabelRenderer.setHorizontalAxisTitleColor(Color.BLACK);
        gridLabelRenderer.setHumanRounding(false);

        graphView.setOnTouchListener(this);
        seriesRenderer = new ControlPointSeries();
        // The line is 2 dp thick, rounded to pixels, and the point radius is three times that; at
        // density 3 that is 6 px and 18 px.
        int size = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 2.0f);
        seriesRenderer.setThickness(size);
        seriesRenderer.setDataPointsRadius(size*3);
        seriesRenderer.setDrawDataPoints(true);
        seriesRenderer.setColor(UiUtils.getColor(Casa.instance, R.color.secondaryhighlight));
        seriesRenderer.graphType = pointSeries.graphType;
        seriesRenderer.setOnDataPointTapListener(this);
        seriesRenderer.pointStyle = Paint.Style.STROKE;


        refreshSeries();

        // A remembered point that is no longer in the series is dropped, so it is not selected
        // again.
        if (focusedPoint != null && pointSeries.indexOf(focusedPoint) == -1) {
            focusedPoint = null;
        }
        if (focusedPoint != null) {
            selectPoint(focusedPoint);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Casa.instance.domain.removeListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "cancel") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (view.getTag() == "done") {
            pointSeries.copyTo(editedSeries);
            if (callback != null) {
                callback.onGraphEdited(editedSeries);
            }
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (view.getTag() == "config") {
            // Steps to the next graph type by ordinal and wraps back to polyline after the last
            // one.
            int next = pointSeries.graphType.ordinal() + 1;
            GraphType[] types = GraphType.values();
            pointSeries.graphType = next >= 0 && next < types.length ? types[next] : GraphType.GraphTypePolyline;
            refreshSeries();
        }
        else if (view.getTag() == "trash") {
            if (seriesRenderer != null) {
                ControlPoint p = seriesRenderer.selected;
                // Only interior points can be deleted, so the first and last points always remain;
                // with three points only the middle one, at index 1, can go.
                if (p != null && pointSeries.size() > 2) {
                    int index = pointSeries.indexOf(p);
                    if (index > 0 && index < pointSeries.size() -1) {
                        synchronized (pointSeries.points) {
                            pointSeries.points.remove(p);
                        }
                        selectPoint(null);
                        refreshSeries();
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view != graphView || pendingPoint == null) {
            return false;
        }

        var point = pendingPoint;
        pendingPoint = null;
        selectedPoint = null;

        float lastX = xAxis.min;
        int size = pointSeries.size();
        int j = 0;
        for (; j < size; j++) {
            var p = pointSeries.getPoint(j);

            if (p == null) {
                continue;
            }

            if (lastX <= point.x && point.x < p.x) {
                synchronized (pointSeries.points) {
                    if (j >= 0 && j <= pointSeries.points.size()) {
                        pointSeries.points.add(j, point);
                    }
                }
                break;
            }

            lastX = p.x;
        }

        if (j == size && point.x >= xAxis.min) {
            pointSeries.addPoint(point);
        }

        refreshSeries();

        selectPoint(point);

        return true;
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (seriesRenderer == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press outside the content area clears every selection and leaves no point for a
            // long click to insert.
            if (isOutsideGraph(x, y)) {
                pendingPoint = null;
                selectedPoint = null;
                selectPoint(null);
                return false;
            }
            else {
                pendingPoint = new ControlPoint(x, y);
                toDataCoords(pendingPoint);
            }

            // A hit on a point other than the current selection selects that point right away.
            var found = seriesRenderer.findPoint(x, y);
            selectedPoint = seriesRenderer.selected;
            focusedPoint = selectedPoint;
            if (found != null && selectedPoint != found) {
                selectedPoint = found;
                selectPoint(selectedPoint);
            }

            // Example: a point drawn at (200,100) and a touch at (210,95) give an offset of
            // (-10,5) and an anchor of (200,100).
            if (selectedPoint != null) {
                var copy = new ControlPoint(selectedPoint.x, selectedPoint.y);
                snapToGraph(copy);

                offsetX = copy.x - x;
                offsetY = copy.y - y;

                anchorX = x + offsetX;
                anchorY = y + offsetY;
            } else {
                offsetX = offsetY = 0;
                anchorX = x;
                anchorY = y;
            }

            dragged = false;
            return false;
        }

        x = x + offsetX;
        y = y + offsetY;

        // Moving less than 10 px on both axes is not a drag. Once a gesture passes that limit,
        // dragged stays true until the next press, and a long click can no longer insert.
        if (Math.abs(anchorX - x) < 10 && Math.abs(anchorY - y) < 10) {
            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && !dragged) {
                selectedPoint = null;
                pendingPoint = null;
            }
        } else {
            dragged = true;
            pendingPoint = null;
        }

        if (selectedPoint != null && dragged) {
            var position = new ControlPoint(x, y);
            toDataCoords(position);

            ControlPoint point = selectedPoint;
            int i = pointSeries.indexOf(selectedPoint);
            int size = pointSeries.size();
            // The point stays between its neighbours' x values; the last point is limited by
            // xAxis.max. Example: neighbours at x 2 and 8 with the finger at data x 9 put the
            // point at 8.
            float minX = i != 0 && pointSeries.getPoint(i - 1) != null ?
                    pointSeries.getPoint(i - 1).x : xAxis.min;
            // The first point stays at the start of the x axis.
            float maxX = i == 0 ? xAxis.min : i != size -1 && pointSeries.getPoint(i + 1) != null ?
                    pointSeries.getPoint(i + 1).x : xAxis.max;

            float minY = yAxis.min;
            float maxY = yAxis.max;

            position.x = Math.max(Math.min(position.x, maxX), minX);
            position.y = Math.max(Math.min(position.y, maxY), minY);
            selectedPoint.set(position);
            // Moving the last point needs a full rebuild, because the extra tail point copies its
            // y.
            if (point == pointSeries.getLastPoint()) {
                refreshSeries();
            } else {
                graphView.invalidate();
            }

            // At the end of a drag, the point stays selected only if it was already focused before
            // the gesture; otherwise the selection is cleared.
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                if (selectedPoint == focusedPoint) {
                    selectedPoint = focusedPoint;
                } else {
                    selectPoint(null);
                    selectedPoint = null;
                }
            }

            updateLabel(selectedPoint);
        }

        return false;
    }

    /**
     * The inverse of toDataCoords: it turns data values into screen coordinates.
     */
    public void snapToGraph(ControlPoint position) {
        double[] data = ControlPointSeries.toViewCoords(graphView, position);

        position.x = (float) data[0];
        position.y = (float) data[1];
    }

    public boolean isOutsideGraph(double x, double y) {
        double left = graphView.getGraphContentLeft();
        double right = left + graphView.getGraphContentWidth();
        double top =  graphView.getGraphContentTop();
        double bottom = top + graphView.getGraphContentHeight();

        // The negated comparisons make a NaN coordinate count as outside; the edges themselves
        // count as inside.
        return !(x >= left) || !(x <= right) || !(y >= top) || !(y <= bottom);
    }


    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        // Not attached here; the caller adds the returned view to the container.
        return inflater.inflate(R.layout.graph_page, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
        }

        // The action bars are rebuilt only for a resumed page, on the UI thread, so Cancel text
        // that depends on screen size matches the new configuration.
        if (!isResumed()) {
            return;
        }

        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GraphFragment.this.updateNavigation(true);
            }
        });
    }
}
