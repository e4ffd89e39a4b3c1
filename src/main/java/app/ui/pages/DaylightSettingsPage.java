/*
 * Edits a scene's daylight response. bindScene takes the scene from a ScenePage and builds the lux
 * and dim axis settings and the response curve. refreshDaylightSettings keeps axis bounds,
 * highlighted bands and a default curve in step with the daylight mode. onPopupLayoutChanged wires
 * the layout, inserts six generated sliders once and calls updateLabels, which shows or hides rows
 * per mode. redrawGraph refreshes the settings, plots the curve in the GraphView and writes it
 * back to the scene. onClick routes taps to mode changes, toggles and the graph, sensor and
 * fade-time pages; onDestroyView clears scene so the next layout pass rebinds through parentPage2.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.model.AxisSettings;
import app.model.ColorPoint;
import app.model.ControlPointGraph;
import app.model.FixtureControl;
import app.model.GraphType;
import app.model.CellBase;
import app.model.Scene;
import app.model.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.R;
import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static app.model.ColorPoint.DaylightModeBasic;
import static app.model.ColorPoint.DaylightModeClosedLoop;
import static app.model.ColorPoint.DaylightModeNone;
import static app.model.ColorPoint.DaylightModeOpenLoop;
import static app.model.ColorPoint.DaylightModePassThrough;

public class DaylightSettingsPage extends BaseFragment {

    /**
     * Scene whose daylight settings are edited
     */
    public Scene scene;

    /**
     * Daylight response curve of the scene
     */
    public ControlPointGraph curve;

    /**
     * The {@link GraphView} where the daylight effects are shown
     */
    public GraphView graph;

    /**
     * luxRange is the X axis: a lux level, or a 0–100 percent level in pass-through mode; dimRange
     * is the Y axis, the dim level in percent. Both are created in bindScene, and their bounds and
     * bands are rewritten on every refreshDaylightSettings.
     */
    public AxisSettings luxRange;
    public AxisSettings dimRange;

    // UI elements
    public TextView fadeSubtitle;
    public TextView modeSubtitle;
    public TextView modeFooter;
    public TextView toleranceFooter;
    public TextView sensorsSubtitle;
    public ToggleButton fullDimRangeToggle;
    public ToggleButton linkedSensorsToggle;

    /**
     * Kept past onDestroyView so onPopupLayoutChanged can call bindScene again once scene was
     * cleared; it also supplies the toolbar in updateNavigation.
     */
    public ScenePage parentPage2;

    /**
     * Must run before refreshDaylightSettings or redrawGraph, since it creates the two
     * AxisSettings they write into. It adopts the scene's stored graph as curve, which may be null
     * until refreshDaylightSettings makes a default one.
     */
    public void bindScene(ScenePage parentPage) {
        scene = parentPage.scene;
        scene.initialize();
        parentPage2 = parentPage;

        // Set up axes for the graph editor
        luxRange = new AxisSettings();  // Lux value
        luxRange.color = 0xFFFFFACD;
        dimRange = new AxisSettings();

        curve = scene.getGraph();

        refreshDaylightSettings();
    }

    /**
     * Recomputes both axes, creates a default curve when none exists and sets the highlighted
     * bands. It only reads scene state, so it can be repeated before every redraw.
     */
    public final void refreshDaylightSettings() {

        // X-axis
        luxRange.min = 0;

        if (scene.getDaylightMode() == DaylightModePassThrough) {
            luxRange.title = UiUtils.getString(Casa.instance, R.string.graph_passthroughLevel);
            luxRange.format = "%.0f%%";
            luxRange.max = 100;
            luxRange.tickCount = 11;
        } else {
            if (scene.getDaylightMode() == DaylightModeClosedLoop) {
                luxRange.title = UiUtils.getString(Casa.instance, R.string.lamp_daylightSensor);
            } else {
                luxRange.title = UiUtils.getString(Casa.instance, R.string.graph_luxLevel);
            }
            luxRange.format = "%.0f lux";
            // The lux axis spans the largest maxLux among the scene's sensors and falls back to
            // 1500 with no sensors. It is widened to the curve's last x when that lies further
            // right, then rounded down to an even number. Example: sensors of 800 and 1200 lux and
            // a last point at x 1501.2 give 1501, and 1501 & ~1 = 1500.
            int unitsMax = 0;
            List<Unit> units = scene.getSensors();
            for (Unit unit : units) {
                int minimumLux = unit.fixtureType.maxLux;
                if (minimumLux > unitsMax) {
                    unitsMax = minimumLux;
                }
            }
            if (unitsMax == 0) unitsMax = 1500;
            PointF lastPoint = scene.getGraph() != null ? scene.getGraph().getLastPoint() : null;
            if ((lastPoint != null) && (lastPoint.x > unitsMax))
                unitsMax = Math.round(lastPoint.x);
            luxRange.max = (unitsMax != 0 ? unitsMax : 1500) & ~1;
            luxRange.tickCount = 6;
        }

        // Y axis
        dimRange.title = UiUtils.getString(Casa.instance, R.string.graph_dimLevel);
        dimRange.format = "%.1f %%";
        dimRange.min = 0;
        dimRange.max = 100;
        dimRange.tickCount = 11;

        // Defaults per mode: pass-through is the line (0,0)–(100,100); open loop falls from 100 %
        // at 0 lux to 0 % at the axis maximum; closed loop is flat at 100 %. In basic or none mode
        // the new curve stays empty.
        if (curve == null) {

            // Create a new curve if none exists yet
            curve = new ControlPointGraph();
            if (scene.getDaylightMode() == DaylightModePassThrough) {
                curve.addPoint(new ControlPoint(0, 0));
                curve.addPoint(new ControlPoint(100, 100));
            } else {
                if (scene.getDaylightMode() == DaylightModeOpenLoop) {
                    curve.addPoint(new ControlPoint(0, 100));
                    curve.addPoint(new ControlPoint(luxRange.max, 0));
                } else {
                    if (scene.getDaylightMode() == DaylightModeClosedLoop) {
                        curve.addPoint(new ControlPoint(0, 100));
                        curve.addPoint(new ControlPoint(luxRange.max, 100));
                    }
                }
            }
        }

        // Highlighted ranges of the axes

        if (scene.getDaylightMode() == DaylightModeClosedLoop) {
            float currentLevel = scene.getLevel();
            dimRange.rangeStart = 0f;
            dimRange.rangeEnd = currentLevel;
        } else {
            dimRange.rangeStart = 0f;
            dimRange.rangeEnd = 0f;
        }

        // The lux band is the target plus or minus the tolerance percent: a target of 500 lux with
        // tolerance 10 gives 0.1, so the band runs from 450 to 550 lux.
        if (scene.getDaylightMode() == DaylightModeClosedLoop) {
            int targetLux = scene.getTargetLux();
            float tolerance = scene.getTolerance() / 100f;
            luxRange.rangeStart = (1f - tolerance) * targetLux;
            luxRange.rangeEnd = (1f + tolerance) * targetLux;
        } else {
            luxRange.rangeStart = 0;
            luxRange.rangeEnd = 0;
        }

    }

    /**
     * Relies on graph, which this class assigns in onPopupLayoutChanged, and on bindScene having
     * run. The viewport is pinned to the axis settings rather than fitted to the data, so the
     * extra point past the right edge does not widen the view.
     */
    public void redrawGraph() {
        refreshDaylightSettings();

        graph.removeAllSeries();
        Viewport graphViewport = graph.getViewport();
        graphViewport.setYAxisBoundsManual(true);
        graphViewport.setXAxisBoundsManual(true);
        graphViewport.setMinY(dimRange.min);
        graphViewport.setMaxY(dimRange.max);

        graphViewport.setMinX(luxRange.min);
        graphViewport.setMaxX(luxRange.max);

        ControlPointSeries.setAxes(graph, luxRange, dimRange);

        // When the last point is short of the axis maximum, a point one lux past it with the same
        // y carries the line across the full width. Example: a last point of (1000, 20) with a
        // maximum of 1500 adds (1501, 20).
        ArrayList<ControlPoint> filtered = (ArrayList<ControlPoint>) curve.getPoints();
        if (!filtered.isEmpty()) {
            PointF last = curve.getLastPoint();
            if (last.x != luxRange.max)
                filtered.add(new ControlPoint(luxRange.max + 1, last.y));
        }

        GridLabelRenderer gridLabelRenderer = graph.getGridLabelRenderer();
        gridLabelRenderer.setNumVerticalLabels(dimRange.tickCount);
        gridLabelRenderer.setNumHorizontalLabels(luxRange.tickCount);
        gridLabelRenderer.setHumanRounding(false);

        gridLabelRenderer.setVerticalLabelsVisible(false);
        gridLabelRenderer.setHorizontalLabelsVisible(false);

        ControlPointSeries series = new ControlPointSeries(filtered.toArray(GraphFragment.EMPTY_POINTS));

        DisplayMetrics displayMetrics = Casa.instance.getResources().getDisplayMetrics();
        int labelSpace = Math.round(16.0f * displayMetrics.density);
        gridLabelRenderer.setPadding(labelSpace);

        int seriesWidth = Math.round(2.0f * displayMetrics.density);
        series.setThickness(seriesWidth);
        series.setDataPointsRadius(seriesWidth * 2);
        series.setDrawDataPoints(true);

        series.setColor(UiUtils.getColor(Casa.instance, R.color.secondaryhighlight));
        series.graphType = curve.graphType;
        graph.addSeries(series);

        // Writes the curve back, so a default built in refreshDaylightSettings becomes the scene's
        // graph.
        scene.setSceneGraph(curve);
    }

    /**
     * Sets the mode title and footers, and shows or hides the settings rows for the current mode,
     * including the slider rows added in onPopupLayoutChanged.
     */
    public final void updateLabels() {
        modeSubtitle.setText(daylightModeTitle(Casa.instance, scene.getDaylightMode()));
        int fragmentId;
        switch (scene.getDaylightMode()) {
            case DaylightModeNone:
                fragmentId = R.string.daylight_mode0_footer;
                break;
            case DaylightModeOpenLoop:
                fragmentId = R.string.daylight_mode1_footer;
                break;
            case DaylightModeClosedLoop:
                fragmentId = R.string.daylight_mode2_footer;
                break;
            case DaylightModeBasic:
                fragmentId = R.string.daylight_mode3_footer;
                break;
            case DaylightModePassThrough:
                fragmentId = R.string.daylight_mode4_footer;
                break;
            default:
                fragmentId = R.string.daylight_mode0_footer;
                break;
        }
        modeFooter.setText(UiUtils.getString(Casa.instance, fragmentId));
        // Open loop and pass-through share one tolerance footer; every other mode, closed loop
        // among them, uses the other.
        switch (scene.getDaylightMode()) {
            case DaylightModeOpenLoop:
            case DaylightModePassThrough:
                fragmentId = R.string.daylight_tolerance0_footer;
                break;
            default:
                fragmentId = R.string.daylight_tolerance1_footer;
                break;
        }
        toleranceFooter.setText(UiUtils.getString(Casa.instance, fragmentId));
        // The rows are siblings in the container two levels above the sensors subtitle. Processing
        // starts one child before the sensors row's container and stops before the last child,
        // which keeps its visibility.
        ViewGroup graphRow = (ViewGroup) sensorsSubtitle.getParent().getParent();
        int firstChildToHide = graphRow.indexOfChild((View) sensorsSubtitle.getParent()) - 1;

        int visibility = (scene.getDaylightMode() == DaylightModeNone ? View.GONE : View.VISIBLE);
        int childCount = graphRow.getChildCount();
        int start = 0;
        // Mode none hides every row in that span. Otherwise rows up to and including the
        // full-dim-range footer stay visible, and start points at the child after it. Rows after
        // that are hidden by offset from start: open loop and pass-through hide 0–2, 6–8 and 12–16
        // with a step graph, or 6–11 instead of 6–8 for other graph types; closed loop hides
        // 12–16; basic hides 3–11 and 17 onwards.
        for (int i = firstChildToHide; i < childCount - 1; i++) {
            View child = graphRow.getChildAt(i);
            if (child.getId() == R.id.scene_daylight_use_full_dim_range_footer)
                start = i + 1;
            int targetVisibility = visibility;
            if ((targetVisibility == View.VISIBLE) && (start > 0)) {
                boolean invisible;
                if ((scene.getDaylightMode() == DaylightModeOpenLoop) || (scene.getDaylightMode() == DaylightModePassThrough)) {
                    invisible = i >= start && i < start + 3 || i >= start + 6 && i < start + (curve.graphType == GraphType.GraphTypeSteps ? 9 : 12) || i >= start + 12 && i < start + 17;
                } else if (scene.getDaylightMode() == DaylightModeClosedLoop) {
                    invisible = i >= start + 12 && i < start + 17;
                } else if (scene.getDaylightMode() == DaylightModeBasic) {
                    invisible = i >= start + 3 && i < start + 12 || i >= start + 17;
                } else
                    invisible = false;
                if (invisible) targetVisibility = View.GONE;
            }
            if(child.getVisibility() != targetVisibility) child.setVisibility(targetVisibility);
        }

        // Update the labels based on the mode
        TextView graphHeader = graphRow.findViewById(R.id.scene_daylight_graph_header);
        TextView graphFooter = graphRow.findViewById(R.id.scene_daylight_graph_footer);
        if (scene.getDaylightMode() == DaylightModeClosedLoop) {
            graphHeader.setText(R.string.daylight_responseGraph_closedLoop);
            graphFooter.setText(R.string.daylight_responseGraph_footer_closedLoop);
        } else {
            graphHeader.setText(R.string.daylight_responseGraph);
            graphFooter.setText(R.string.daylight_responseGraph_footer);
        }
    }

    /**
     * Joins the scene's sensor names with ", ". The flag suppresses the separator before the first
     * name, and an empty list leaves the subtitle empty.
     */
    public void updateLinkedSensorList() {
        StringBuilder builder = new StringBuilder();
        boolean show = true;
        List<Unit> units = scene.getSensors();
        for (Unit unit : units) {
            if (show) show = false;
            else builder.append(", ");
            builder.append(unit.name());
        }
        sensorsSubtitle.setText(builder.toString());
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onPopupLayoutChanged() {

        // Nothing is done until the page's view exists and holds its content child.
        ScrollView scrollView = (ScrollView) getView();
        View contentView = scrollView != null ? scrollView.getChildAt(0) : null;
        if (contentView == null) return;
        // Shown again from the back stack after onDestroyView: the page takes its scene again.
        if (scene == null) bindScene(parentPage2);

        contentView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

        View modeEditor = contentView.findViewById(R.id.scene_daylight_mode);
        View sensorsEditor = contentView.findViewById(R.id.scene_daylight_sensors);
        View linkedSensorsEditor = contentView.findViewById(R.id.scene_daylight_use_linked_sensors);
        View fullDimRangeEditor = contentView.findViewById(R.id.scene_daylight_use_full_dim_range);
        View fadeEditor = contentView.findViewById(R.id.scene_daylight_fade);

        graph = contentView.findViewById(R.id.scene_daylight_graph);

        modeSubtitle = contentView.findViewById(R.id.scene_daylight_mode_subtitle);
        modeFooter = contentView.findViewById(R.id.scene_daylight_mode_footer);
        sensorsSubtitle = contentView.findViewById(R.id.scene_daylight_sensors_subtitle);
        toleranceFooter = contentView.findViewById(R.id.scene_daylight_tolerance_footer);
        fadeSubtitle = contentView.findViewById(R.id.scene_daylight_fade_subtitle);

        updateLinkedSensorList();

        modeEditor.setOnClickListener(this);
        sensorsEditor.setOnClickListener(this);
        linkedSensorsEditor.setEnabled(true);
        linkedSensorsEditor.setOnClickListener(this);
        fullDimRangeEditor.setOnClickListener(this);
        graph.setOnClickListener(this);
        fadeSubtitle.setText(UiUtils.formatDuration(scene.getFadeTime(), ""));

        fadeEditor.setOnClickListener(this);

        // Set up the scene parameter toggles
        linkedSensorsToggle = contentView.findViewById(R.id.scene_daylight_use_linked_sensors_toggle);
        linkedSensorsToggle.setOnCheckedChangeListener(new LinkedSensorsToggleListener(this, linkedSensorsEditor));
        linkedSensorsToggle.setChecked(scene.isUseLinkedSensors());

        fullDimRangeToggle = contentView.findViewById(R.id.scene_daylight_use_full_dim_range_toggle);
        fullDimRangeToggle.setOnCheckedChangeListener(new FullDimRangeToggleListener(this, fullDimRangeEditor));
        fullDimRangeToggle.setChecked(scene.isUseFullDimRange());

        // Add the daylight setting sliders
        View entry = contentView.findViewById(R.id.scene_daylight_minLevel_footer);
        ViewGroup group = (ViewGroup) entry.getParent();
        int index = group.indexOfChild(entry);

        // The sliders are inserted in front of the min-level footer. Finding a ViewGroup just
        // before that index means a previous layout pass already inserted them, and inserting
        // again would duplicate them.
        if ((group.getChildAt(index - 1) instanceof ViewGroup)) { // Already inserted
            updateLabels();
            return;
        }

        // The parallel arrays describe the sliders in order: min level, change rate, target lux,
        // tolerance, switch-on lux and switch-off lux. Each slider's index into them is also the
        // case number used by its CellBase below.
        float[] minimums = new float[]{0, 0.1f, 10, 1, 10, 10};
        float[] maximums = new float[]{100, 10, 4000, 30, 4000, 4000};
        int[] titles = new int[]{R.string.daylight_minLevel, R.string.daylight_changeRate, R.string.daylight_targetLux, R.string.daylight_tolerance, R.string.daylight_switchOnLux, R.string.daylight_switchOffLux};
        String[] units = new String[]{"%", "s", "lux", "%", "lux", "lux"};

        for (int i = 0; i < titles.length; i++) {
            JSONObject json;
            try {
                // Each slider is described as JSON for FixtureControl.fromJson, and the title goes
                // through JSONObject.quote so quotes in the translated text keep the JSON valid.
                // If building the JSON fails, the error is logged and no further sliders are
                // added, but updateLabels still runs.
                json = new JSONObject("{\"type\":\"slider\", \"name\":" + JSONObject.quote(UiUtils.getString(Casa.instance, titles[i])) + ",\"unit\":\"" + units[i] + "\",\"minf\":" + minimums[i] + ",\"maxf\":" + maximums[i] + "}");
            } catch (Exception ex) {
                Log2.error("fake " + ex, ex);
                break;
            }
            FixtureControl control = FixtureControl.fromJson(Casa.instance, json);

            int layout = control.getLayout()[0];
            View view = Casa.instance.getLayoutInflater().inflate(layout, null);
            view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.white));

            final int sliderIndex = i;

            FixtureControlView editor = new FixtureControlView(null, control, view,
                    new CellBase() {
                        @Override
                        public float getLevel() {
                            // getLevel maps the scene value to a slider position before clamping.
                            // Example: a target lux of 2005 in the range 10–4000 gives (2005 − 10)
                            // / 3990 = 0.5.
                            float value;
                            switch (sliderIndex) {
                                default:
                                    value = scene.minLevel;
                                    break;
                                case 2:
                                    value = scene.getTargetLux();
                                    break;
                                case 3:
                                    value = scene.getTolerance();
                                    break;
                                case 1:
                                    value = scene.getChangeRate();
                                    break;
                                case 4:
                                    value = scene.getSwitchOnLux();
                                    break;
                                case 5:
                                    value = scene.getSwitchOffLux();
                                    break;
                            }
                            value = UiUtils.clamp((value - minimums[sliderIndex]) / (maximums[sliderIndex] - minimums[sliderIndex]));
                            return value;
                        }

                        @Override
                        public void setLevel(float value) {
                            // setLevel is the inverse: position 0.5 on the target-lux slider gives
                            // 10 + 0.5 × 3990 = 2005. Lux values are truncated to int, and only
                            // min level, target lux and tolerance trigger a redraw.
                            value = minimums[sliderIndex] + (value * (maximums[sliderIndex] - minimums[sliderIndex]));
                            switch (sliderIndex) {
                                default:
                                    scene.setMinLevel(value);
                                    redrawGraph();
                                    break;
                                case 2:
                                    scene.setTargetLux((int) value);
                                    redrawGraph();
                                    break;
                                case 3:
                                    scene.setTolerance(value);
                                    redrawGraph();
                                    break;
                                case 1:
                                    scene.setChangeRate(value);
                                    break;
                                case 4:
                                    scene.setSwitchOnLux((int) value);
                                    break;
                                case 5:
                                    scene.setSwitchOffLux((int) value);
                                    break;
                            }
                        }
                    }, false, Casa.instance);
            // The three lux sliders show whole numbers.
            if ((i == 2) || (i == 4) || (i == 5)) {
                editor.valueFormat = "%.0f";
                editor.sliderScale = 1;
            }

            // addView inserts in front of the existing child at index. Advancing by 3 places the
            // next of the first four sliders after this one and two existing rows; the last two
            // sliders advance by 1 and land directly after it.
            group.addView(view, index);
            index += (i >= 4 ? 1 : 3);
        }
        updateLabels();
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View view) {
        // Flips the scene flag first and then mirrors it on the toggle.
        if (view.getId() == R.id.scene_daylight_use_linked_sensors) {
            scene.setUseLinkedSensors(!scene.isUseLinkedSensors());
            linkedSensorsToggle.setChecked(scene.isUseLinkedSensors());
        } else if (view.getId() == R.id.scene_daylight_use_full_dim_range) {
            scene.setUseFullDimRange(!scene.isUseFullDimRange());
            fullDimRangeToggle.setChecked(scene.isUseFullDimRange());

        } else if (view.getId() == R.string.daylight_mode1 || view.getId() == R.string.daylight_mode2 || view.getId() == R.string.daylight_mode0 || view.getId() == R.string.daylight_mode3 || view.getId() == R.string.daylight_mode4) {
            ColorPoint mode;
            switch (view.getId()) {
                case R.string.daylight_mode0:
                default:
                    mode = DaylightModeNone;
                    break;
                case R.string.daylight_mode1:
                    mode = DaylightModeOpenLoop;
                    break;
                case R.string.daylight_mode2:
                    mode = DaylightModeClosedLoop;
                    break;
                case R.string.daylight_mode3:
                    mode = DaylightModeBasic;
                    break;
                case R.string.daylight_mode4:
                    mode = DaylightModePassThrough;
                    break;
            }
            ColorPoint old = scene.getDaylightMode();
            scene.setDaylightMode(mode);
            // A changed mode drops the curve, so refreshDaylightSettings creates the default for
            // the new mode; reselecting the same mode keeps the edited curve. Only the three graph
            // modes redraw.
            if (old != mode)
                curve = null;

            if ((scene.getDaylightMode() == DaylightModeOpenLoop) || (scene.getDaylightMode() == DaylightModePassThrough) || (scene.getDaylightMode() == DaylightModeClosedLoop))
                redrawGraph();
            updateLabels();

        } else if (view.getId() == R.id.scene_daylight_mode) {

            // Lists the modes, with this page handling each choice.
            ActionMenuDialog menu = ActionMenuDialog.create(Casa.instance);
            menu.addItem(R.string.daylight_mode3, this);
            menu.addItem(R.string.daylight_mode1, this);
            menu.addItem(R.string.daylight_mode2, this);
            menu.addItem(R.string.daylight_mode4, this);
            menu.addItem(R.string.daylight_mode0, this);
            menu.showMenu(this, "ChangeDaylightMode", view);

        } else if (view.getId() == R.id.scene_daylight_graph) {

            Log2.debug(this + " openGraphEditor");
            View contentView = new View(Casa.instance);

            // The popup edits a copy of the points while editedSeries still references curve. It
            // receives luxRange and dimRange themselves, not copies, and GraphPageListener gets
            // the result.
            GraphFragment popup = (GraphFragment) create(GraphFragment.class.getName(), this, contentView, BaseFragment.createRect(800, 600));

            // Closed loop titles the editor with the response-graph string; other modes use the
            // scene name.
            String title = (scene.getDaylightMode() == ColorPoint.DaylightModeClosedLoop) ? UiUtils.getString(Casa.instance, R.string.daylight_responseGraph_closedLoop) : scene.name;
            ControlPointGraph pointSeries = curve;
            AxisSettings xAxis = luxRange;
            AxisSettings yAxis = dimRange;
            popup.title = title;
            popup.editedSeries = pointSeries;
            popup.pointSeries = pointSeries.copyPoints();
            popup.xAxis = xAxis;
            popup.yAxis = yAxis;
            popup.callback = new GraphPageListener(this);
            popup.cursorEnabled = true;
            UI.showPage(popup, "GraphPage", true, true);

        } else if (view.getId() == R.id.scene_daylight_sensors) {
            SensorListPage page = (SensorListPage) create(SensorListPage.class.getName(), parentPage, null, null);
            List<Unit> units = scene.getSensors();
            SensorSelectionCallback callback = new SensorSelectionCallback(this);

            scene.getDaylightMode();

            page.setSelection(units, 16, callback);
            UI.showPage(page, "SensorListPage", true, true);

        } else if (view.getId() == R.id.scene_daylight_fade) {
            IntervalPickerPage page = (IntervalPickerPage) create(IntervalPickerPage.class.getName(), parentPage, null, null);
            UI.showPage(page, "IntervalPickerPage", true, true);

            // Fade time is chosen as minutes and seconds within bounds 1 and 239, starting from
            // the current fade time; FadeIntervalCallback receives the choice.
            page.configure(IntervalPickerPage.IntervalType.IntervalTypeMinuteSecond, UiUtils.getString(Casa.instance, R.string.daylight_fadeTime), 1, 239, scene.getFadeTime(), false, null, new FadeIntervalCallback(this));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the scene along with the view; it is taken again from parentPage2 the next time
        // the layout is populated.
        scene = null;
    }

    /**
     * Maps a mode to its title string. The same string resources serve as the mode menu's item ids
     * in onClick, and the default branch reads any other mode as none.
     */
    public static String daylightModeTitle(Casa theme, ColorPoint type) {
        int fragmentId;
        switch (type) {
            case DaylightModeNone:
            default:
                fragmentId = R.string.daylight_mode0;
                break;
            case DaylightModeOpenLoop:
                fragmentId = R.string.daylight_mode1;
                break;
            case DaylightModeClosedLoop:
                fragmentId = R.string.daylight_mode2;
                break;
            case DaylightModeBasic:
                fragmentId = R.string.daylight_mode3;
                break;
            case DaylightModePassThrough:
                fragmentId = R.string.daylight_mode4;
                break;
        }
        return UiUtils.getString(theme, fragmentId);
    }

    @Override
    public boolean updateNavigation(boolean fullyRevealed) {
        // Always returns false. Only when the base class returns true is the parent's toolbar
        // updated and the graph redrawn.
        if (super.updateNavigation(fullyRevealed)) {
            ActionBarHost bar = getActionBarController();
            parentPage2.updateToolbar(bar);
            redrawGraph();
        }
        return false;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup frame, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView ");
        // Inflated without attaching; the frame only supplies layout parameters.
        return inflater.inflate(R.layout.scene_daylight_settings_page, frame, false);
    }
}
