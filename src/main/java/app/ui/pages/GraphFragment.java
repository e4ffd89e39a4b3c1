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

import com.jjoe64.graphview.GraphView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// A page presenting a graph editor.
public class GraphFragment extends PopupFragment implements i.d.a.h.d, View.OnTouchListener, View.OnLongClickListener {
    public static final ControlPoint[] EMPTY_POINTS = new ControlPoint[0];

    public int savedOrientation = -1;

    public String title;
    public ControlPointGraph pointSeries;
    public ControlPointGraph editedSeries;
    public GraphEditListener callback;
    public TextView labelView;
    public GraphView graphView;
    public AxisSettings xAxis;
    public AxisSettings yAxis;
    public i.d.a.h.c<ControlPoint> seriesRenderer;
    public ActionBarHost actionBar;
    public ControlPoint pendingPoint;
    public boolean cursorEnabled;
    public float anchorX, anchorY;
    public float offsetX, offsetY;
    public ControlPoint selectedPoint;
    public ControlPoint focusedPoint;
    public boolean dragged;
    public boolean restoreOrientation;

    /**
     * Cursor that moves only horizontally. It reads the graph value at its x and can be dragged by
     * a handle below the graph.
     */
    public class VerticalCursorMode extends i.d.a.a {
        public float startX;

        public VerticalCursorMode(GraphView view) {
            super(view);
            a.setColor(Color.BLACK);
            a.setStrokeWidth(2.0f);
            c = -1.0f;
        }

        @Override
        public boolean f(MotionEvent event) {
            updateLabel(null);
            e = false;
            b.invalidate();
            return true;
        }

        @Override
        public void b() {

        }
        @Override
        public void d(MotionEvent event) {
            // The cursor handle lies outside the graph content area.
            if (!isOutsideGraph(event.getX(), event.getY())) {
                return;
            }

            startX = event.getX();
            // The value of c from before the base call is put back, so a press never moves the
            // cursor. Only the deltas applied in e() move it.
            var oldX = c;
            super.d(event);
            c = oldX;

            updateCursor(true);
        }

        @Override
        public void e(MotionEvent event) {
            if (e) {
                var oldX = c;
                super.e(event);
                // The cursor follows the finger's x movement since the previous event, not its
                // absolute x. Example: c 200, startX 50, event x 65 gives c 215, and 65 becomes
                // the new startX.
                c = oldX + (event.getX() - startX);
                startX = event.getX();
            }
            updateCursor(e);
        }

        public final void clampCursorX() {
            c = Math.max(c, b.getGraphContentLeft());
            c = Math.min(c, b.getGraphContentLeft() + b.getGraphContentWidth());
        }

        public void updateCursor(boolean updateLabel) {
            // -1 means the cursor has not been placed yet. The first draw centres it.
            if (c == -1.0f) {
                return;
            }

            clampCursorX();
            var position = new ControlPoint(c, d);
            toDataCoords(position);

            // Look up the graph value at the cursor's x position.
            ControlPointGraph series = pointSeries;
            float x = position.x;
            List<ControlPoint> points = series.points;
            float y;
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
                                // Linear interpolation between the two neighbours. Example: (0,
                                // 10) to (10, 30) at x 5 gives (100 - 0 + 100) / 10 = 20. For
                                // other graph types y keeps the left point's value, giving a step.
                                y = (y * nextX - nextY * prevX + (nextY - y) * x) / (nextX - prevX);
                            }
                            break;
                        }
                        // When x lies in no segment, the loop ends with y at the last point's y.
                        y = nextY;
                        prevX = nextX;
                    }
                } else {
                    y = 0.0f;
                }
            }
            position.y = y;
            if (updateLabel) {
                // The label is filled before snapping, so it shows data values rather than view
                // pixels.
                GraphFragment.this.updateLabel(position);
            }

            GraphFragment.this.snapToGraph(position);

            d = position.y;

            // Clamped again because the cursor must stay within the content width after each
            // update.
            clampCursorX();

        }

        @Override
        public void a(Canvas canvas) {
            if (c == -1.0f) {
                // Centred horizontally. Example: content left 40 and width 600 give 340.
                c = GraphFragment.this.graphView.getGraphContentLeft() + GraphFragment.this.graphView.getGraphContentWidth()/2.0f;
                d = 0.0f;
                updateCursor(false);
            }

            var minY = GraphFragment.this.graphView.getGraphContentTop();
            var maxY = minY + GraphFragment.this.graphView.getGraphContentHeight();
            // The line ends five point sizes below the content area, where the grab handle sits
            // outside the graph.
            maxY += seriesRenderer.i.a *5.0f;

            canvas.drawLine(c, d, c, maxY, a);

            a.setStyle(e ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(c, d, seriesRenderer.i.a *2.0f, a);
            canvas.drawCircle(c, maxY, seriesRenderer.i.a *4.0f, a);
        }
    }

    @Override
    public boolean setupActionBar(boolean force) {
        if (!super.setupActionBar(force)) {
            return false;
        }

        final ActionBarHost actionBarHost = getActionBarController();
        if (actionBarHost != null) {
            actionBarHost.resetViews(false, this);
            String text = Casa.instance.isLargeScreen() ? "" : UiUtils.getString(
                    Casa.instance, R.string.btn_cancel);
            actionBarHost.setLeftText(text, "cancel", null, this, true);
            actionBarHost.setRightText(UiUtils.getString(
                    Casa.instance, R.string.btn_done_android), "done", null, this, true);
            actionBarHost.setTitle(title);
        }

        if (seriesRenderer != null) {
            updateLabel(seriesRenderer.r);
        }

        actionBar.resetViews(false, this);
        actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.graph_switchForm),
                "config", null, this, true);

        actionBar.setTitle(null);

        return true;
    }
    @SuppressLint("WrongConstant")
    @Override
    public void G1() {
        super.G1();
        // -1 means no orientation was saved. Setting restoreOrientation skips the restore once,
        // and it is reset afterwards.
        if (!restoreOrientation && savedOrientation != -1) {
            Casa.instance.setRequestedOrientation(savedOrientation);
        }

        restoreOrientation = false;
    }

    public final void selectPoint(ControlPoint point) {
        seriesRenderer.r = point;
        focusedPoint = point;
        updateLabel(point);
        graphView.invalidate();
    }
    public void toDataCoords(ControlPoint position) {
        var left = graphView.getViewport().c(false);
        var right = graphView.getViewport().a(false);
        var top = graphView.getViewport().d(false);
        var bottom = graphView.getViewport().b(false);
        var width = graphView.getGraphContentWidth();
        var height = graphView.getGraphContentHeight();

        // Maps view pixels to data values. Example: viewport 0..100, content left 50 and width
        // 500, touch x 300 gives 0 + 250 * 100 / 500 = 50.
        double fractX = (double) position.x - graphView.getGraphContentLeft();

        position.x = (float) (graphView.getViewport().c(false) + fractX * (right - left) / width);

        // Measured up from the bottom because view y grows downward while data y grows upward.
        double fractY = (double) graphView.getGraphContentTop() + height - position.y;

        position.y = (float) (graphView.getViewport().d(false) + fractY * (bottom - top) / height);
    }

    public void updateLabel(ControlPoint point) {
        if (point != null) {
            labelView.setTextColor(Color.BLACK);
            labelView.setText(String.format(Locale.US, "%s: %s\n%s: %s",
                    xAxis.name, xAxis.format(point.x), yAxis.name, yAxis.format(point.y)));
        } else {
            labelView.setTextColor(UiUtils.getColor(Casa.instance, R.color.lightgray));
            labelView.setText(R.string.graph_gestureHelp);
        }

        // Delete is enabled only while a point is focused and no other point is held by the
        // current touch.
        actionBar.setLeftText("", "trash",
                UiUtils.getDrawable(Casa.instance, R.drawable.icon_trash), this, seriesRenderer.r != null &&
                        (selectedPoint == null || selectedPoint == seriesRenderer.r));
    }

    public final void refreshSeries() {
        var cursorMode = (VerticalCursorMode) graphView.getCursorMode();
        if (cursorMode != null) {
            cursorMode.updateCursor(cursorMode.e);
        }

        graphView.d();

        ArrayList<ControlPoint> points = (ArrayList<ControlPoint>) pointSeries.copyPoints();

        if (!points.isEmpty()) {
            PointF last = pointSeries.getLast();

            if (last.x != xAxis.max) {
                // Adds a point just past the x axis end with the last y, so the graph is drawn to
                // the right edge. Example: max 100, last point (80, 5) adds (101, 5).
                points.add(new ControlPoint(xAxis.max +1, last.y));
            }
        }

        seriesRenderer.p = pointSeries.graphType;
        ControlPoint[] array = points.toArray(EMPTY_POINTS);
        // Replace the series data and notify the graphs showing it.
        seriesRenderer.a.clear();
        Collections.addAll(seriesRenderer.a, array);
        seriesRenderer.h(null);
        seriesRenderer.d = Double.NaN;
        seriesRenderer.e = Double.NaN;
        // Entries may be cleared references, so each one is checked before use.
        for (WeakReference<GraphView> reference : seriesRenderer.g) {
            if (reference != null && reference.get() != null) {
                reference.get().c(true, false);
            }
        }
        graphView.a(seriesRenderer);
    }

    @Override
    public void onPopupLayoutChanged() {
        int oldOrientation = Casa.instance.getRequestedOrientation();
        // The page turns on sensor rotation. The earlier value is stored only when it differs, so
        // a repeated layout keeps the original value for G1 to restore.
        if (oldOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            savedOrientation = oldOrientation;
            Log2.debug("orientation=" + savedOrientation);
            Casa.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The orientation change above applies even when no view exists yet.
        View view = V0();
        if (view == null) {
            // No view yet.
            return;
        }

        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.addListener(this, null, -1L);
        }

        graphView = view.findViewById(R.id.graph_page_graph);
        if (cursorEnabled) {
            VerticalCursorMode mode = new VerticalCursorMode(graphView);
            graphView.setCursorMode(mode);
        }
        labelView = view.findViewById(R.id.graph_page_label);

        actionBar = new ActionBarHost(Casa.instance, true);
        actionBar.inflateInto((ViewGroup)view.findViewById(R.id.graph_page_actionbar));

        graphView.setOnLongClickListener(this);

        i.d.a.g_2 viewport = graphView.getViewport();
        ViewGroup parent = (ViewGroup) graphView.getParent();
        parent.setClipChildren(false);


        viewport.f(true);
        viewport.e(true);

        viewport.s_2 = xAxis;
        viewport.t = yAxis;
        viewport.f_3.d = yAxis.min;
        viewport.f_3.c = yAxis.max;
        viewport.f_3.a = xAxis.min;
        viewport.f_3.b = xAxis.max;

        i.d.a.c gridLabelRenderer = graphView.getGridLabelRenderer();
        gridLabelRenderer.q = xAxis.name;
        gridLabelRenderer.r  = yAxis.name;

        gridLabelRenderer.a_4.n = true;
        gridLabelRenderer.a_4.o = true;
        gridLabelRenderer.t = xAxis.gridLabels;
        gridLabelRenderer.s = yAxis.gridLabels;

        gridLabelRenderer.a_4.f = Color.BLACK;
        gridLabelRenderer.a_4.d = Color.BLACK;
        gridLabelRenderer.a_4.k = Color.BLACK;
        gridLabelRenderer.a_4.m = Color.BLACK;
        gridLabelRenderer.u = false;

        graphView.setOnTouchListener(this);
        seriesRenderer = new i.d.a.h.c<>();
        // Point size is 2 dp in pixels. Example: density 3 gives 6, and the value set three times
        // larger is 18.
        int size = Math.round(Casa.instance.getResources().getDisplayMetrics().density * 2.0f);
        seriesRenderer.i.a = size;
        seriesRenderer.i.c = size*3;
        seriesRenderer.i.b = true;
        seriesRenderer.c = UiUtils.getColor(Casa.instance, R.color.secondaryhighlight);
        seriesRenderer.p = pointSeries.graphType;
        seriesRenderer.f = this;
        seriesRenderer.q = Paint.Style.STROKE;


        refreshSeries();

        // A focused point that is no longer in the series is dropped rather than reselected.
        if (focusedPoint != null && pointSeries.indexOf(focusedPoint) == -1) {
            focusedPoint = null;
        }
        if (focusedPoint != null) {
            selectPoint(focusedPoint);

        }
    }

    @Override
    public void n1() {
        super.n1();
        Casa.instance.domain.removeEventListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "cancel") {
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (view.getTag() == "done") {
            // Edits reach editedSeries and the callback only on done. Cancel closes the page and
            // leaves them untouched.
            pointSeries.copyTo(editedSeries);
            if (callback != null) {
                callback.onGraphEdited(editedSeries);
            }
            UiUtils.closePage(Casa.instance, parentPage, this);
        } else if (view.getTag() == "config") {
            // Cycles through the graph types, returning to polyline after the last one.
            int next = pointSeries.graphType.ordinal() + 1;
            GraphType[] types = GraphType.values();
            pointSeries.graphType = next >= 0 && next < types.length ? types[next] : GraphType.GraphTypePolyline;
            refreshSeries();
        }
        else if (view.getTag() == "trash") {
            if (seriesRenderer != null) {
                ControlPoint p = seriesRenderer.r;
                // The first and last points are never deleted, so at least two points always
                // remain.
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
        // pendingPoint is set by a press inside the graph. It is cleared once the touch moves 10
        // px or lifts, so only a steady hold adds a point.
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

            // Keeps points sorted by x: the new point goes before the first point with a larger x.
            // Example: x values 0, 50, 100 and new x 70 give index 2.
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

        // No larger x was found, so the point is appended, but only if it is not left of the axis.
        if (j == size && point.x >= xAxis.min) {
            pointSeries.add(point);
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

            var found = seriesRenderer.j(x, y);
            selectedPoint = seriesRenderer.r;
            focusedPoint = selectedPoint;
            if (found != null && selectedPoint != found) {
                selectedPoint = found;
                selectPoint(selectedPoint);
            }

            if (selectedPoint != null) {
                var copy = new ControlPoint(selectedPoint.x, selectedPoint.y);
                snapToGraph(copy);

                // Keeps the grab offset so the point does not jump to the finger. Example: point
                // at 200, finger at 190 gives offset 10, and the point follows finger + 10.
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

        // Movement under 10 px on both axes is not a drag. Once dragged is set, it stays set until
        // the next press.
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
            // The point past the axis end copies the last point's y, so moving the last point
            // needs a full refresh.
            if (point == pointSeries.getLast()) {
                refreshSeries();
            } else {
                graphView.invalidate();
            }

            // On release or cancel, the selection stays only if the dragged point was already
            // focused.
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

    public void snapToGraph(ControlPoint position) {
        double[] data = i.d.a.h.c.l(graphView, position);

        position.x = (float) data[0];
        position.y = (float) data[1];
    }

    public boolean isOutsideGraph(double x, double y) {
        double left = graphView.getGraphContentLeft();
        double right = left + graphView.getGraphContentWidth();
        double top =  graphView.getGraphContentTop();
        double bottom = top + graphView.getGraphContentHeight();

        // Written with negations so that a NaN coordinate counts as outside.
        return !(x >= left) || !(x <= right) || !(y >= top) || !(y <= bottom);
    }


    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        return inflater.inflate(R.layout.graph_page, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // super is called only with a non-null configuration.
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
        }

        if (!c1()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                GraphFragment.this.setupActionBar(true);
            }
        }).start();
    }
}
