/*
 * Builds a popup control panel for the selected unit or for a whole device. onPopupLayoutChanged
 * clears the panel and adds views in a fixed order: light controls, colour temperature, vertical,
 * relay, thermostat and colour controls, then direction-button groups. Each group that forms a
 * joystick is merged into one cross-shaped view. Slider segment specs are parsed from the
 * fixture's strings into JSON, with missing bounds filled in from neighbouring segments. Every
 * built control is kept in children and linked back to this fragment, so value changes, stops and
 * busy checks are fanned out across them.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.ResultCallback;
import app.model.Cell;
import app.model.CellBase;
import app.model.ColorMode;
import app.model.ControlGroup;
import app.model.ControlType;
import app.model.DimmerControl;
import app.model.Fixture;
import app.model.Fixture2;
import app.model.FixtureControl;
import app.model.WhiteControl;
import app.model.StepWrapper;
import app.model.TemperatureControl;
import app.model.WhiteColorBalanceControl;
import app.model.Unit;
import app.model.VariantConfig;
import app.model.VerticalControl;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment representing a control panel.
 */
public class ControlsFragment extends BaseFragment implements View.OnTouchListener, ChildControl {

    public static final int DEFAULT_INDEX = 0;
    /**
     * Holds every ChildControl built for this panel; propagateValues, onChildChanged, stopChildren
     * and isBusy all iterate this list.
     */
    public final List<ChildControl> children = new ArrayList<>();
    /**
     * The help overlay created in onViewCreated; onClick dismisses it and clears the field so it
     * is dismissed only once.
     */
    public HelpDialogFragment2 dialog;
    /**
     * When set, controls come from this unit's fixture type; when null, they come from the units
     * of device.
     */
    public Unit selection;
    public Fixture2 device;
    public ResultCallback resultCallback;

    /**
     * ordinal minus one indexes the cell ids in buildJoysticks, so LEFT, RIGHT, UP, DOWN map to
     * ordinals 1 to 4 and NO must stay first.
     */
    public enum ControlDirection {
        // The order must match joystick_* array in the method below:
        NO, LEFT, RIGHT, UP, DOWN;

        /**
         * Only button and push-button controls can have a direction, chosen from the first
         * character of the subtitle among four marker characters. Any other type or leading
         * character, including an empty subtitle, gives NO.
         */
        public static ControlDirection fromControl(FixtureControl c) {
            final ControlType type = c.getControlType();
            if(type == ControlType.FixtureControlTypeButton || type == ControlType.FixtureControlTypePushButton) {
                final String subtitle = c.getSubtitle();
                if(subtitle.startsWith("\u25c0")) {
                    return LEFT;
                } else if(subtitle.startsWith("\u25b6")) {
                    return RIGHT;
                } else if(subtitle.startsWith("\u25b2")) {
                    return UP;
                } else if(subtitle.startsWith("\u25bc")) {
                    return DOWN;
                }
            }
            return NO;
        }
    }

    /**
     * Walks the sorted controls and merges runs of directional buttons into joystick views.
     * Controls merged this way are recorded in done, so the outer loop skips them later. With
     * units non-null, each control drives all the units through an adapter; otherwise it is bound
     * to device.
     */
    public final void buildJoysticks(final ViewGroup panel, final Fixture fixture, final List<Unit> units) {
        final List<FixtureControl> controls = fixture.getSortedControls();
        final List<FixtureControl> done = new ArrayList<>();
        for(final FixtureControl control : controls) {
            if(done.contains(control)) {
                continue;
            }

            boolean joystick = false;
            final ControlDirection type = ControlDirection.fromControl(control);
            if(type != ControlDirection.NO) {
                // Slot 0 is the control that starts the run; slots 1 to 3 fill with the following
                // controls that qualify.
                final ControlDirection[] types = {null, null, null, null};
                final FixtureControl[] others = {null, null, null, null};

                // detect joysticks
                final int start = controls.indexOf(control);
                // The part of the subtitle after the direction marker must match across the run,
                // so only buttons sharing the same label form one joystick.
                final String subtitle = control.getSubtitle().substring(1);
                types[0] = type;
                others[0] = control;
                int c;
                // The run looks at no more than three following controls and stops at a
                // non-directional control, a different label or a repeated direction. When the
                // loop ends, c is the first index not taken, so c - start is the run length, at
                // least 1.
                for(c = start + 1; c < Math.min(4 + start, controls.size()); ++c) {
                    final FixtureControl o = controls.get(c);
                    final ControlDirection t = ControlDirection.fromControl(o);
                    if(t == ControlDirection.NO) {
                        break;
                    } else if(!Objects.equals(subtitle, o.getSubtitle().substring(1))) {
                        break;
                    }

                    boolean dup = false;
                    for(int d = 0; d < 4; ++d) {
                        if(t == types[d]) {
                            dup = true;
                            break;
                        }
                    }
                    if(dup) {
                        break;
                    }

                    types[c - start] = t;
                    others[c - start] = o;
                }
                final int numJoyItems = c - start;

                // && binds before ||, so this accepts exactly two opposite directions or all four.
                // For example, LEFT and RIGHT give 0 ^ 1 = 1 and UP and DOWN give 2 ^ 3 = 1, but
                // LEFT and UP give 0 ^ 2 = 2. A run of three never forms a joystick.
                if(numJoyItems == 2 && (types[0].ordinal() - 1 ^ types[1].ordinal() - 1) == 1 || numJoyItems == 4) {
                    joystick = true;
                    // Only a run that becomes a joystick is marked done; the members of a rejected
                    // run are each built singly as the outer loop reaches them.
                    done.addAll(Arrays.asList(others).subList(0, numJoyItems));

                    final ViewGroup joyView = (ViewGroup)Casa.instance.getLayoutInflater().inflate(R.layout.device_control_joystick, null);

                    final int[] cells = {R.id.joystick_left, R.id.joystick_right, R.id.joystick_up, R.id.joystick_down};
                    for(int d = 0; d < 4; ++d) {
                        final ControlDirection t = types[d];
                        if(t != null) {
                            // Each direction fills its own cell, so a two-way joystick shows only
                            // its two arms.
                            final ViewGroup joyCell = joyView.findViewById(cells[t.ordinal() - 1]);
                            joyCell.setVisibility(View.VISIBLE);
                            joyCell.getChildAt(0).setVisibility(View.VISIBLE);
                            if(units != null) {
                                buildControlForList(Casa.instance, panel, others[d], units, joyCell, selection, children, this);
                            } else {
                                buildControl(panel, others[d], true, joyCell);
                            }
                        }
                    }

                    panel.addView(joyView);
                }
            }

            // Any control not absorbed into a joystick gets its own standalone view.
            if(!joystick) {
                if(units != null) {
                    buildControlForList(Casa.instance, panel, control, units, null, selection, children, this);
                } else {
                    buildControl(panel, control, true, null);
                }
            }
        }
    }

    /**
     * Binds the control to this fragment's device, selection and children list.
     */
    public final void buildControl(final ViewGroup panel, final FixtureControl control, final boolean useDescription, final ViewGroup parent) {
        buildControls(Casa.instance, panel, control, device, useDescription, parent, selection, children, this);
    }

    /**
     * Wraps the units in a FixtureControlAdapter, so a single control reads an aggregate level
     * from all units and writes to every active one.
     */
    public static void buildControlForList(final Casa casa, final ViewGroup panel, final FixtureControl control, final List<Unit> units, final ViewGroup parent, final Unit selection, final Collection<ChildControl> collection, final ChildControl host) {
        buildControls(casa, panel, control, new FixtureControlAdapter(units, control), true, parent, selection, collection, host);
    }

    /**
     * Builds one ChildControl per layout id of the control, adds each to collection and sets host
     * as its parent. A slider whose base key starts with "$" and has a control_segments string
     * first gets its segments parsed into effectControlSettings.
     */
    public static void buildControls(final Casa casa, final ViewGroup panel, final FixtureControl control, final Fixture2 device, final boolean useDescription, final ViewGroup parent, final Unit selection, final Collection<ChildControl> collection, final ChildControl host) {
        final JSONArray effectControlSettings;
        if(control != null && control.getControlType() == ControlType.FixtureControlTypeSlider) {
            final Fixture fixture = control.getTranslations();
            final String baseKey = control.getBaseKey();
            if(baseKey != null && baseKey.startsWith("$")) {
                final String effectControlsString = fixture.getString(baseKey, "control_segments");
                if(effectControlsString != null) {
                    effectControlSettings = new JSONArray();
                    // v is the default min for the next segment that gives none: one past the
                    // previous segment's max, or past its min if it had no max.
                    int v = 0;
                    final ArrayList<JSONObject> jsons = new ArrayList<>();
                    // Segments are separated by "|". For example, "A{0,9}|B|C{20}" gives A min 0,
                    // B min 10 and C min 20, since B defaults to 9 + 1.
                    for(final String segment : effectControlsString.split("\\|")) {
                        try {
                            final JSONObject json = parseControlSpec(segment, control, fixture);
                            if(json != null) {
                                if(json.has("min")) {
                                    v = json.optInt("min");
                                } else {
                                    try {
                                        json.put("min", v);
                                    } catch(JSONException e) {
                                    }
                                }
                                if(json.has("max")) {
                                    v = json.optInt("max");
                                }
                                ++v;
                                effectControlSettings.put(json);
                                jsons.add(json);
                            }
                        } catch(final JSONException | NumberFormatException e) {
                            // malformed segments are skipped
                        }
                    }

                    // The same JSONObject instances are sorted, so values filled in below also
                    // show up in effectControlSettings.
                    final JSONObject[] sorted = jsons.toArray(new JSONObject[jsons.size()]);
                    Arrays.sort(sorted, 0, sorted.length, SegmentComparator.INSTANCE);
                    // px is the min of the previously processed segment, starting at maxValue + 1.
                    // A segment without max gets px - 1, so for the first segment in sorted order
                    // that is the control's max value.
                    long px = control.getMaxValue() + 1;
                    for(final JSONObject segment : sorted) {
                        if(!segment.has("max")) {
                            try {
                                segment.put("max", px - 1);
                            } catch(JSONException e) {
                            }
                        }
                        if(!segment.has("value")) {
                            try {
                                // A segment without a value defaults to its min.
                                segment.put("value", segment.optInt("min"));
                            } catch(JSONException e) {
                            }
                        }
                        px = segment.optInt("min");
                    }
                } else {
                    effectControlSettings = null;
                }
            } else {
                effectControlSettings = null;
            }
        } else {
            effectControlSettings = null;
        }

        final int[] layouts;
        // A one-bit range slider on a selected unit with no segments uses the plain device_control
        // layout instead of the control's own layouts.
        if(selection != null && control.isRangeType() && control.getControlType() == ControlType.FixtureControlTypeSlider && control.getMaxValue() == 1 && effectControlSettings == null) {
            layouts = new int[] {R.layout.device_control};
        } else {
            layouts = control.getLayout();
        }

        int index = 0;
        ChildControl child = null;
        for(int layout : layouts) {
            final ViewGroup root;
            if(parent != null) {
                root = parent;
            } else {
                root = (ViewGroup)casa.getLayoutInflater().inflate(layout, null);
            }
            // Only inflated roots get ids, which count 0, 1, 2 in layout order; a supplied parent
            // keeps its id and leaves index at 0.
            if(parent == null) {
                root.setId(index++);
            }

            // index is read after the increment, so the third inflated layout becomes a colour
            // wheel. With a supplied parent index stays 0, so this branch is never taken.
            if(index == 3) {
                child = new ColorWheelController(root, device, casa, control);
            } else {
                child = new FixtureControlView(selection, control, root, device, useDescription, casa, effectControlSettings);
            }

            if(parent == null && panel != null) {
                ((View)root.getChildAt(1)).setVisibility(View.GONE);
                // For one vendor variant, push buttons on a Cell device are built and registered
                // but not added to the panel.
                if(!casa.domain.isVendor(VariantConfig.Variant.Flos) || !(device instanceof Cell) || control.getControlType() != ControlType.FixtureControlTypePushButton) {
                    panel.addView(root);
                }
            }

            child.setParent(host);
            // collection may be null, in which case the child is linked to host but not tracked.
            if(collection != null) {
                collection.add(child);
            }
        }
    }

    /**
     * Parses "label{min,max,value,control}". The label is resolved through the fixture, and a
     * blank segment returns null so the caller skips it. Missing trailing arguments are left out
     * of the JSON for the caller to fill in.
     */
    public static JSONObject parseControlSpec(final String segment, final FixtureControl control, final Fixture fixture) throws JSONException {
        if(!UiUtils.hasText(segment)) {
            return null;
        }

        final JSONObject json = new JSONObject();
        final int o = segment.indexOf('{');
        json.put("label", fixture.resolve(o != -1 ? segment.substring(0, o) : segment));
        if(o != -1) {
            final int p = segment.indexOf('}');
            // Without a closing brace, the arguments run to the end of the segment.
            final String arg = segment.substring(o + 1, p != -1 ? p : segment.length());
            if(UiUtils.hasText(arg)) {
                final String[] args = arg.split(",");
                final int count = args.length;
                if(count > 3) {
                    json.put("control", args[3]);
                }
                if(count > 0) {
                    json.put("min", parseControlValue(args[0], control));
                }
                if(count > 1) {
                    json.put("max", parseControlValue(args[1], control));
                }
                if(count > 2) {
                    json.put("value", parseControlValue(args[2], control));
                }
            }
        }
        return json;
    }

    /**
     * A blank argument gives the control's default value. A leading "<" or ">" shifts the result
     * by -1 or +1, a trailing "%" scales the control's max value, and anything else is parsed as
     * an integer.
     */
    public static int parseControlValue(String arg, final FixtureControl control) {
        if(!UiUtils.hasText(arg)) {
            return control.defaultValue;
        } else {
            int delta = 0;
            if(arg.startsWith("<")) {
                delta = -1;
                arg = arg.substring(1);
            } else if(arg.startsWith(">")) {
                delta = 1;
                arg = arg.substring(1);
            }

            if(arg.endsWith("%")) {
                final float position = UiUtils.clamp(Float.parseFloat(arg.substring(0, arg.length() - 1)) / 100);
                // For example, with max 255, "50%" gives round(127.5) = 128, ">50%" gives 129 and
                // "<0%" gives -1, which is raised to 0.
                int state = Math.max(0, Math.round(position * (float)control.getMaxValue()) + delta);
                // A nonzero percentage never maps to state 0; for example, "1%" of max 10 rounds
                // to 0 and is raised to 1.
                if(position != 0 && state == 0) {
                    state = 1;
                }
                Log2.debug(String.format(Locale.US, "Control '%s' POS=%.2f%% %+d --> STATE=%d", control.getTitle(), position * 100, delta, state));
                return state;
            } else {
                // A non-numeric argument throws NumberFormatException, which buildControls catches
                // and drops the whole segment.
                return Integer.parseInt(arg) + delta;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so normal view handling continues.
        return false;
    }

    public void onSelectionChanged(Unit unit) {
    }

    @Override
    public void propagateValues(ChildControl source, float[] values) {
        // The source is skipped so a child is not handed back its own values.
        for(ChildControl child : children) {
            if(child != source) {
                child.propagateValues(source, values);
            }
        }
    }

    @Override
    public void setParent(ChildControl parent) {
    }

    @Override
    public void onPopupLayoutChanged() {
        // Nothing is built while the fragment has no view.
        final ViewGroup panel = (ViewGroup) getView();
        if (panel == null) {
            return;
        }
        panel.setOnClickListener(this);
        final ViewGroup controls = (ViewGroup) panel.findViewById(R.id.control_controls);
        if (Casa.instance.isLargeScreen()) {
            final ScrollView scroll = (ScrollView) controls.getParent();
            final DisplayMetrics metrics = Casa.instance.getResources().getDisplayMetrics();
            // 90 mm in pixels
            final int maxSize = Math.round(metrics.xdpi * 90.0F / 25.4F);
            // For example, xdpi 320 gives round(320 * 90 / 25.4) = 1134 px; the scroll view is
            // narrowed to that only when the screen is wider.
            if (metrics.widthPixels > maxSize) {
                final ViewGroup.LayoutParams params = scroll.getLayoutParams();
                params.width = Math.round(maxSize);
            }

            // 24 dp of padding converted to pixels through the display density.
            final int pad = Math.round(24.f * metrics.density);
            controls.setPadding(pad, pad, pad, pad);
        }
        // Old views are removed first, so a repeated layout change does not stack duplicate
        // controls.
        controls.removeAllViews();

        // A StepWrapper device gets a single 8-bit dimmer built from inline JSON, and nothing else
        // is added.
        if (device instanceof StepWrapper) {
            final JSONObject json;
            try {
                json = new JSONObject("{\"type\":\"dimmer\", \"length\":8}");
            } catch (final Exception e) {
                Log2.error("fake " + e, e);
                return;
            }
            buildControl(controls, FixtureControl.fromJson(Casa.instance, json), false, null);
            return;
        }

        final Unit selected = selection;
        // A selected unit with more than one light control gets all of them; otherwise light
        // controls are added only when the device has a sensor.
        if (selected != null && selected.fixtureType.getLightControls().size() > 1) {
            for (final FixtureControl control : selection.fixtureType.getLightControls()) {
                buildControl(controls, control, true, null);
            }
        } else if (device.hasSensor()) {
            final List<Unit> units = device.getUnits();
            // Units sharing one fixture type with several light controls get one aggregated
            // control each; otherwise only the first unit's dimmer is shown.
            final Fixture deviceType = sharedDevice(units);
            if (deviceType != null && deviceType.getLightControls().size() > 1) {
                for (FixtureControl control : deviceType.getLightControls()) {
                    buildControlForList(Casa.instance, controls, control, units, null, selection, children, this);
                }
            } else {
                for (final Unit unit : units) {
                    final DimmerControl dimmer = unit.fixtureType.firstLightControl;
                    if (dimmer != null) {
                        buildControl(controls, dimmer, false, null);
                        break;
                    }
                }
            }
        }

        // The array is only scratch space here; the boolean result decides whether a temperature
        // control is shown. This block and the four below follow one pattern: with no selection,
        // the control of the first unit that has one is used, else the selected unit's control.
        if (device.getKelvinRange(new int[2])) {
            if (selection == null) {
                for (final Unit unit : device.getUnits()) {
                    final TemperatureControl control = unit.fixtureType.switchControl;
                    if (control != null) {
                        buildControl(controls, control, false, null);
                        break;
                    }
                }
            } else {
                buildControl(controls, selection.fixtureType.switchControl, false, null);
            }
        }

        if (device.hasVertical()) {
            if (selection == null) {
                for (final Unit unit : device.getUnits()) {
                    final VerticalControl control = unit.fixtureType.pushControl;
                    if (control != null) {
                        buildControl(controls, control, false, null);
                        break;
                    }
                }
            } else {
                buildControl(controls, selection.fixtureType.pushControl, false, null);
            }
        }

        if (device.hasRelay()) {
            if (selection == null) {
                for (final Unit unit : device.getUnits()) {
                    final WhiteControl control = unit.fixtureType.relayControl;
                    if (control != null) {
                        buildControl(controls, control, false, null);
                        break;
                    }
                }
            } else {
                buildControl(controls, selection.fixtureType.relayControl, false, null);
            }
        }

        if (device.hasThermostat()) {
            if (selection == null) {
                for (final Unit unit : device.getUnits()) {
                    final WhiteColorBalanceControl control = unit.fixtureType.thermostatControl;
                    if (control != null) {
                        buildControl(controls, control, false, null);
                        break;
                    }
                }
            } else {
                buildControl(controls, selection.fixtureType.thermostatControl, false, null);
            }
        }

        if (device.getColorSupport() != ColorMode.ColorSupportNone) {
            if (selection == null) {
                for (final Unit unit : device.getUnits()) {
                    final FixtureControl control = unit.fixtureType.getColorControl();
                    if (control != null) {
                        buildControl(controls, control, false, null);
                        break;
                    }
                }
            } else {
                buildControl(controls, selection.fixtureType.getColorControl(), false, null);
            }
        }

        if (selection != null) {
            Fixture fixture = selection.fixtureType;
            // Passing null units binds the joystick controls to device instead of an adapter.
            buildJoysticks(controls, fixture, null);

            for (final FixtureControl control : selection.fixtureType.getControls()) {
                // only the control types with ordinals 6 and 9 are added here
                final int ordinal = control.getControlType().ordinal();
                if (ordinal != 6 && ordinal != 9) {
                    continue;
                }
                buildControl(controls, control, false, null);
            }
        } else {
            final List<Unit> units = device.getUnits();
            // Without a selection, joysticks are built only when every unit shares one fixture
            // type.
            final Fixture fixture = sharedDevice(units);
            if (fixture != null) {
                buildJoysticks(controls, fixture, units);
            }
        }

        // An empty panel closes itself at once, which also dismisses the help overlay.
        if (controls.getChildCount() == 0) {
            onClick(panel);
        }
    }

    /**
     * Returns the fixture type common to all units, compared by id. It returns null for an empty
     * list or for units of mixed types.
     */
    public static Fixture sharedDevice(final List<Unit> units) {
        Fixture shared = units.isEmpty() ? null : units.get(0).fixtureType;
        if (shared != null) {
            for (final Unit unit : units) {
                if (unit.fixtureType.id != shared.id) {
                    shared = null;
                    break;
                }
            }
        }
        return shared;
    }

    @Override
    public View createChildView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");

        // The view is inflated without attaching it; container only supplies the layout
        // parameters.
        final View rootView = inflater.inflate(R.layout.controls, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final HelpDialogFragment2 help = HelpDialogFragment2.createForView(Casa.instance, view, null, null, null);
        // The overlay background is translucent, with its tint chosen by vendor variant.
        help.backgroundColor = Casa.instance.domain.isVendor(VariantConfig.Variant.Flos) ? 0x80a09999 : 0x80ffffff;
        help.showHelp(Casa.instance.getSupportFragmentManager(), "Controls");

        // The tag lets code holding only the view find this fragment.
        view.setTag(this);

        dialog = help;
    }

    @Override
    public void onClick(final View v) {
        Log2.debug(this + " onClick view=" + v);
        // Any click on the panel background closes the controls.
        Casa.instance.mainUi.hideControls();

        if (dialog != null) {
            dialog.onClick(null);
            dialog = null;
        }
    }

    @Override
    public void onChildChanged(final ChildControl child, final boolean isInput) {
        // Every child except the one that changed is notified.
        for (final ChildControl c : children) {
            if (c == child) {
                continue;
            }
            c.onChildChanged(c, isInput);
        }
    }

    @Override
    public void stopChildren() {
        for (final ChildControl child : children) {
            child.stopChildren();
        }
    }

    @Override
    public boolean updateNavigation(final boolean hqv) {
        Casa.instance.mainUi.setCurrentPage(null);
        return true;
    }

    @Override
    public boolean isBusy() {
        // The panel counts as busy while any child is.
        for (final ChildControl child : children) {
            if (child.isBusy()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPanelHidden() {
        final View panel = getView();
        // A panel with no view counts as hidden, the same as one faded to alpha 0.
        return panel == null || panel.getAlpha() == 0;
    }

    /**
     * Makes a list of units look like a single cell for one control, so a control view can read
     * and write all of them at once.
     */
    public static class FixtureControlAdapter extends CellBase {

        public final List<Unit> units;
        public final FixtureControl control;

        public FixtureControlAdapter(final List<Unit> units, final FixtureControl control) {
            this.units = units;
            this.control = control;
        }

        @Override
        public List<Unit> getUnits() {
            return units;
        }

        /**
         * Inactive units are ignored. Types 1 and 15 average the normalized values; for example,
         * 0.2 and 0.6 give 0.4. Type 16 returns 1 only if no active unit reads 0, types 17 and 18
         * return 1 if any active unit reads above 0, and every other type returns 0.
         */
        @Override
        public float getLevel() {
            // cases are ControlType ordinals
            switch (control.getControlType().ordinal()) {
                case 1:
                case 15: {
                    float value = 0;
                    int count = 0;
                    for (final Unit unit : units) {
                        if (!unit.isActive()) {
                            continue;
                        }
                        value += control.toNormalized(control.readBits(unit.getState()));
                        ++count;
                    }
                    return value / (float) count;
                }
                case 16: {
                    for (final Unit unit : units) {
                        if (!unit.isActive()) {
                            continue;
                        }
                        if (control.readBits(unit.getState()) == 0) {
                            return 0;
                        }
                    }
                    return 1;
                }
                case 17:
                case 18: {
                    for (final Unit unit : units) {
                        if (!unit.isActive()) {
                            continue;
                        }
                        if (control.readBits(unit.getState()) > 0) {
                            return 1;
                        }
                    }
                    return 0;
                }
            }
            return 0;
        }

        @Override
        public void setLevel(final float value) {
            for (final Unit unit : units) {
                if (!unit.isActive()) {
                    continue;
                }
                final ControlGroup priorState = unit.getState();
                if (priorState != null) {
                    final ControlGroup newState = priorState.copy();
                    control.writeValue(control.toRaw(value), newState);
                    unit.applyState(newState, null);
                }
            }
        }
    }
}
