/*
 * Shows a slider dialog for adjusting a lighting selection by dragging, in one of several modes:
 * brightness (horizontal drags), or color temperature, vertical level or height (vertical drags).
 * Touches first come in from outside through handleTouch and processMotion, which picks the mode
 * from the selection's capabilities and the direction of the drag, then opens the dialog with
 * showDialog. After that, touches come through onTouch on the dialog view. Each move updates the
 * level field and redraws the bar, pin and tooltip. The move then posts this Runnable to the
 * handler, whose run writes the value to the selection and sets changed. Touches that arrive
 * before the dialog view and handler exist are queued and replayed. onDetach quits the handler's
 * looper and calls releaseSlider, which sends change events and resets all gesture state for the
 * next gesture.
 */
package veldenia.ambi.pages;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentManager;

import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.annotation.KeepName;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.model.Fixture;
import app.model.Fixture2;
import app.model.FixtureControl;
import app.model.FixtureType;
import app.model.ModelListener;
import app.model.NetworkEvent;
import app.model.RangeParameter;
import app.model.Scene;
import app.model.SceneEntry;
import app.model.Unit;
import app.model.VariantConfig;
import app.ui.pages.BaseControlView;
import app.ui.pages.ChildControl;
import app.ui.pages.ControlsFragment;
import app.ui.pages.DimmerPanType;
import app.ui.pages.SelectorLayoutListener;
import app.ui.pages.FixtureControlView;
import app.ui.pages.SliderLooperTask;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class DimmerView extends DialogFragment
        implements View.OnLayoutChangeListener, View.OnTouchListener, Runnable,
        View.OnClickListener {
    /**
     * Static, so it is shared by every instance: showDialog sets it and refuses to open a second
     * dialog while it is set, and onDetach clears it.
     */
    public static boolean sliderShowing;
    public ProgressBar levelBar;
    public TextView topLabel;
    public TextView bottomLabel;
    public ViewGroup verticalContainer;
    public View verticalBar;
    public View verticalPin;
    public View verticalCenter;
    public TextView tooltip;
    public View topSpace;
    public View bottomSpace;
    public FlexboxLayout selectorLayout;
    /**
     * Set on the first ACTION_MOVE seen by onTouch, which is when the drag offsets are captured;
     * onDown, the first anchor event and releaseSlider clear it again.
     */
    public boolean moved;
    /**
     * Run target for posting this Runnable; when it is null the dialog is not ready yet, so
     * processMotion queues events and showSlider retries. onDetach quits its looper and nulls it.
     */
    public Handler handler;
    public Fixture2 selection;
    /**
     * Normalized 0..1 value of the current mode: brightness, fraction of the Kelvin range,
     * vertical level, or height, depending on panType.
     */
    public float level;
    /**
     * Pixels of drag that sweep the level across its whole 0..1 range; for example, a lamp
     * dimension of 60 px gives 240 px, so a 120 px drag changes the level by 0.5.
     */
    public int dragRange;
    /**
     * NaN means there is no anchor point yet, so processMotion only records the next event as the
     * start of a gesture.
     */
    public float lastY = Float.NaN;
    public float lastX = Float.NaN;
    public float downX;
    public float downY;
    /**
     * Shift between the coordinates of the view now delivering touches and the coordinates used so
     * far; it is captured on the first move in onTouch so the level does not jump when the dialog
     * takes over the gesture.
     */
    public float dragOffsetX;
    public float dragOffsetY;
    /**
     * Anchor point used to place the tooltip next to the bar or pin.
     */
    public float levelX;
    public float labelY;
    public GradientDrawable background;
    /**
     * Copies of events received while a mode is chosen but the dialog is not ready; processMotion
     * replays them in order on its next call.
     */
    public List<MotionEvent> pendingEvents = new ArrayList<>();
    /**
     * Mode the selection supports, decided once per gesture; panType only takes it after the drag
     * turns out to be mostly vertical.
     */
    public DimmerPanType pendingPanType = DimmerPanType.DimmerPanTypeSelecting;
    public DimmerPanType panType = DimmerPanType.DimmerPanTypeSelecting;
    /**
     * One object in three roles: domain model listener, gesture listener for the dialog, and
     * target of levelAnimator's "level" property.
     */
    public ModelListener levelListener;
    public GestureDetector gestureDetector;
    /**
     * Kelvin value shown and written in temperature mode, always derived from level and the
     * min/max range below.
     */
    public int temperatureValue;
    public int minTemperature;
    public int maxTemperature;
    public ImageView bodyImage;
    /**
     * In height mode, headImage and targetImage take turns as verticalPin: the head shows the
     * current height, and the faint target shows the requested one.
     */
    public ImageView headImage;
    public ImageView targetImage;
    public FixtureControlView heightControl;
    public RangeParameter heightSource;
    /**
     * Requested height level (targetLevel) and the level an animation starts from (startLevel);
     * both are used only in height mode.
     */
    public float targetLevel;
    public float startLevel;
    /**
     * Animates levelListener's "level" property, so each frame calls its setLevel; it is cancelled
     * on touch down and on release.
     */
    public ObjectAnimator levelAnimator;
    /**
     * True while a finger is down (set in onDown, cleared on up), so model updates do not fight
     * the drag.
     */
    public boolean ignoreEvents;
    /**
     * Set by showSlider; onCreateDialog builds the temperature/height selector buttons only when
     * it is true.
     */
    public boolean hasSelection;
    /**
     * Set by run once a value has been written to the selection; releaseSlider sends change events
     * only when it is true.
     */
    public boolean changed;
    public Casa casa;
    public Domain domain;
    public Dialog dialog;
    public View dialogView;
    // The view this dimmer takes its touches from (the dialog's view once a pan type shows).
    public View touchView;
    /**
     * Places the tooltip and the height labels to the right of the vertical container instead of
     * the left.
     */
    public boolean rightSide;
    // When set, a shown dimmer hides through its hide timer instead of closing at once.
    public static boolean animated;
    public boolean occhioMode;
    public Timer hideTimer;

    /**
     * Builds the dialog view, caches its child views and adds the mode selector buttons. When a
     * hide was requested before the dialog was created, it returns a bare dialog, so dialogView
     * stays null.
     */
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (panType == DimmerPanType.DimmerPanTypeHiding) {
            Log2.debug(this + " cancel immediately");
            final Dialog d = super.onCreateDialog(savedInstanceState);
            // The bare dialog is cancelled only when a handler exists. The posted task runs on the
            // handler's thread first, then moves to the UI thread to cancel.
            if (handler != null) {
                handler.post(new Runnable() {
                    public boolean posted;

                    @Override
                    public void run() {
                        // the first pass only hops over to the UI thread
                        if (posted) {
                            d.cancel();
                            Log2.debug(DimmerView.this + " cancelled");
                        } else {
                            posted = true;
                            casa.runOnUiThread(this);
                        }
                    }
                });
            }
            return d;
        }
        // Zero margins and MATCH_PARENT make the inflated view fill the whole dialog window.
        ViewGroup.MarginLayoutParams marginLP =
                new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        marginLP.setMargins(0, 0, 0, 0);
        dialogView = casa.getLayoutInflater()
                .inflate(R.layout.dimmer_view, null, true);
        dialogView.setLayoutParams(new FrameLayout.LayoutParams(marginLP));
        // onLayoutChange runs once, after the first layout, to size the level bar and the top and
        // bottom spacers from the screen metrics.
        dialogView.addOnLayoutChangeListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(casa, R.style.myHelpDialog);
        AlertDialog alertDialog = builder.create();
        dialog = alertDialog;
        alertDialog.setView(dialogView, 0, 0, 0, 0);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // This drawable is the window background and tints the whole dialog: level drags set its
        // alpha, and applyBackgroundColors replaces its colors.
        background = new GradientDrawable();
        window.setBackgroundDrawable(background);
        dialog.setCanceledOnTouchOutside(true);
        dragRange = casa.getResources().getDimensionPixelOffset(R.dimen.lamp) * 4;
        topLabel = (TextView) dialogView.findViewById(R.id.dimmer_label);
        // mutate keeps the stroke change on this label's own drawable, so other views that share
        // the same background resource are not affected.
        GradientDrawable gd = (GradientDrawable) (topLabel.getBackground().mutate());
        gd.setStroke(0, 0);
        bottomLabel = (TextView) dialogView.findViewById(R.id.dimmer_label_bottom);
        gd = (GradientDrawable) (bottomLabel.getBackground().mutate());
        gd.setStroke(0, 0);
        levelBar = (ProgressBar) dialogView.findViewById(R.id.dimmer_level);
        // Progress is level * 1000, so the bar moves in steps of 0.1 percent.
        levelBar.setMax(1000);

        verticalContainer = (ViewGroup) (dialogView.findViewById(R.id.vertical_container));
        verticalBar = dialogView.findViewById(R.id.vertical_bar);
        verticalPin = dialogView.findViewById(R.id.vertical_pin);
        gd = (GradientDrawable) verticalPin.getBackground();
        gd.setColor(
                UiUtils.getColor(casa, R.color.secondaryhighlight));
        gd.setStroke(0, 0);
        verticalCenter = dialogView.findViewById(R.id.vertical_center);

        tooltip = (TextView) dialogView.findViewById(R.id.tooltip);
        // A multiply of 0 discards the drawable's own colors, so every pixel takes the tooltipbg
        // color while keeping its alpha.
        tooltip.getBackground().setColorFilter(new LightingColorFilter(0x0, UiUtils.getColor(
                casa, R.color.tooltipbg)));
        bottomSpace = dialogView.findViewById(R.id.dimmer_bottom_space);
        topSpace = dialogView.findViewById(R.id.dimmer_top_space);
        selectorLayout = (FlexboxLayout) dialogView.findViewById(R.id.selectVertical);
        if (hasSelection) {
            selectorLayout.setVisibility(View.VISIBLE);
            selectorLayout.removeAllViews();
            FrameLayout layouts[];
            int numLayouts = 0, idx = 0;
            // Passing null uses getKelvinRange only as a test of whether the selection supports
            // color temperature.
            boolean hasTemperature = selection.getKelvinRange(null);
            if (hasTemperature) {
                numLayouts++;
            }
            if (heightSource != null) {
                numLayouts++;
            }
            // Room for 2n - 1 views: one button takes one slot, and two buttons take three slots
            // with a separator between them.
            layouts = new FrameLayout[numLayouts * 2 - 1];
            if (hasTemperature) {
                layouts[idx++] =
                        UiUtils.createTextButton(casa, R.string.control_temperature,
                                R.string.control_temperature, 0);
            }
            if (heightSource != null) {
                // idx > 0 means the temperature button is already placed, so a separator goes
                // before the height button.
                if (idx > 0) {
                    // thin vertical separator between the two buttons
                    FrameLayout separator = new FrameLayout(casa);
                    separator.setLayoutParams(new FlexboxLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    LinearLayout line = new LinearLayout(casa);
                    line.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    line.setMinimumWidth(2);
                    line.setBackgroundColor(UiUtils.getColor(casa, android.R.color.darker_gray));
                    separator.addView(line);
                    layouts[idx++] = separator;
                }
                layouts[idx++] =
                        UiUtils.createTextButton(casa, R.string.control_height,
                                R.string.control_height, 0);
            }
            // onClick tells the buttons apart by comparing view ids with the same string resource
            // ids passed to createTextButton.
            for (View v : layouts) {
                selectorLayout.addView(v);
                v.setOnClickListener(this);
            }
            // Three entries exist only when both buttons and the separator are present.
            if (layouts.length == 3) {
                selectorLayout.addOnLayoutChangeListener(new SelectorLayoutListener(this));
            }
        } else {
            selectorLayout.setVisibility(View.GONE);
        }

        bodyImage = (ImageView) dialogView.findViewById(R.id.body);
        headImage = (ImageView) dialogView.findViewById(R.id.head);
        targetImage = (ImageView) dialogView.findViewById(R.id.target);

        return dialog;
    }

    /**
     * Builds controls for heightSource through ControlsFragment and keeps the result only when
     * exactly one FixtureControlView comes back; otherwise heightControl keeps its old value,
     * which is why callers null it first.
     */
    public final void setupHeightControl(Fixture2 symbol) {
        ArrayList<ChildControl> controls = new ArrayList<ChildControl>();
        ControlsFragment.buildControlForList(casa, null, heightSource, symbol.getUnits(), null, null, controls, null);
        if (controls.size() == 1 && controls.get(0) instanceof FixtureControlView) {
            heightControl = (FixtureControlView) controls.get(0);
            heightControl.valueFormat = "%.0f";
        }
    }

    /**
     * Looks up the warmest or coldest label text from the fixture type of a single-unit selection.
     * It returns null for no selection, more than one unit, a missing type, a blank result, or a
     * key that stays unresolved. Callers use a non-null result as a format pattern for the Kelvin
     * value.
     */
    public final String getTemperatureLabel(boolean warmest) {
        Fixture2 selection = this.selection;
        if (selection == null) {
            return null;
        }
        List<Unit> units = selection.getUnits();
        if (units == null || units.size() != 1) {
            return null;
        }
        String key = warmest ? "$control_labeltemperaturewarmest"
                : "$control_labeltemperaturecoldest";
        Unit unit = units.get(0);
        if (unit == null) {
            return null;
        }
        Fixture type = unit.fixtureType;
        if (type == null) {
            return null;
        }
        String label = type.resolve(key);
        // A result still starting with "$" is taken as an unresolved key, not as display text.
        if (label != null && label.startsWith("$")) {
            return null;
        }
        if (label != null && label.trim().isEmpty()) {
            return null;
        }
        return label;
    }

    /**
     * Prepares the dialog for a selection chosen from outside, with an optional height parameter.
     * In the Selecting state it picks temperature before height, unless the stored "lastbutton"
     * says otherwise. It then shows the dialog and, once the dialog view and handler exist,
     * installs the model listener, gesture detector and animator.
     */
    @SuppressLint("ObjectAnimatorBinding") public void showSlider(Fixture2 k, RangeParameter heightSlider) {
        if (panType == DimmerPanType.DimmerPanTypeSelecting) {
            if (k == null) {
                return;
            }
            hasSelection = true;
            selection = k;
            heightSource = heightSlider;
            if (heightSlider != null) {
                setupHeightControl(k);
            } else {
                heightControl = null;
            }
            // This local shadows the field: the field changes only in the cases below, through
            // applyTemperatureRange or a direct assignment.
            DimmerPanType panType;
            int[] tmp = new int[2];
            if (k.getKelvinRange(tmp)) {
                panType = DimmerPanType.DimmerPanTypeTemperature;
            } else if (heightControl != null) {
                panType = DimmerPanType.DimmerPanTypeHeight;
            } else {
                hasSelection = false;
                return;
            }
            // setupPanTypeButtons stores panType.ordinal() here; ordinal 2 is honored only when a
            // Kelvin range exists, and 4 only when a height control was built.
            int lastButton = casa.mainUi.preferences.getInt("lastbutton", -1);
            if (lastButton == 2 && k.getKelvinRange(tmp)) {
                panType = DimmerPanType.DimmerPanTypeTemperature;
            }
            if (lastButton == 4 && heightControl != null) {
                panType = DimmerPanType.DimmerPanTypeHeight;
            }
            switch (panType) {
                case DimmerPanTypeTemperature:
                    applyTemperatureRange(tmp);
                    showDialog();
                    break;
                case DimmerPanTypeHeight:
                    this.panType = DimmerPanType.DimmerPanTypeHeight;
                    this.level = heightControl.level;
                    startLevel = level;
                    targetLevel = level;
                    showDialog();
                    break;
                case DimmerPanTypeVertical:
                    this.panType = DimmerPanType.DimmerPanTypeVertical;
                    level = selection.getVerticalLevel();
                    showDialog();
            }
        }
        // panType here is the field again. While the dialog is hiding or not ready, showSlider
        // re-posts itself through the model handler and moves to the UI thread, repeating until
        // the view and handler exist.
        if (panType == DimmerPanType.DimmerPanTypeHiding || dialogView == null || handler == null) {
            final Handler h = app.core.model.Unit.handler;
            if (h != null) {
                final Fixture2 target = k;
                h.post(new Runnable() {
                    public boolean posted;

                    @Override
                    public void run() {
                        if (posted) {
                            showSlider(target, heightSource);
                        } else {
                            posted = true;
                            casa.runOnUiThread(this);
                        }
                    }
                });
            }
            return;
        }

        // Only the vertical modes get a listener; any other state returns here.
        switch (panType) {
            case DimmerPanTypeVertical:
            case DimmerPanTypeHeight:
            case DimmerPanTypeTemperature:
                break;
            default:
                return;
        }

        ignoreEvents = false;
        // The member units are captured once, so the listener reacts only to changes of units that
        // were in the selection when it was created.
        final List<Unit> units = selection.getUnits();
        levelListener = new BaseControlView() {
            // Model update for one of the selection's units; it is skipped while a finger is down.
            // Temperature mode recomputes the level from the current Kelvin value. Height mode
            // moves the target marker to the requested height, then animates the head toward the
            // measured height if any member reports one, or toward the target otherwise.
            @Override
            public void onUnitChanged(Unit unit) {
                if (!ignoreEvents && units.contains(unit)) {
                    if (panType == DimmerPanType.DimmerPanTypeTemperature) {
                        applyTemperatureRange(new int[] {minTemperature, maxTemperature});
                        updateTemperatureDisplay();
                    } else if (panType == DimmerPanType.DimmerPanTypeHeight) {
                        // -1 marks that no member has a position-height control, so there is no
                        // measured height.
                        float targetHeight = -1.0f;
                        float targetGlobalHeight =
                                (heightControl.unit != null ? heightControl.unit : heightControl.fixture)
                                        .getLevel();
                        if (selection != null) {
                            float sumHeight = 0.0f;
                            int count = 0;
                            for (Unit member : selection.getUnits()) {
                                if (member.fixtureType != null) {
                                    for (FixtureControl control
                                            : (List<FixtureControl>) (List<?>) member.fixtureType.getControls()) {
                                        String name = control.name;
                                        if ("$control_pos_h".equals(name) || "$sensor_pos_h".equals(name)) {
                                            // Each member's raw control value is normalized and
                                            // averaged; for example, members at 0.2 and 0.6 give a
                                            // measured height of 0.4.
                                            sumHeight +=
                                                    heightSource.toNormalized(
                                                            Math.round(member.getControlValue(control.bitOffset)));
                                            count++;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (count > 0) {
                                targetHeight = sumHeight / count;
                            }
                        }
                        // Differences of 0.01 or less do not move the target marker, so small
                        // jitter does not redraw it.
                        if (Math.abs(targetLevel - targetGlobalHeight) > 0.01) {
                            targetLevel = targetGlobalHeight;
                            showTargetImage();
                        }
                        if (targetHeight >= 0) {
                            // While an animation is running, the change is dispatched again rather
                            // than starting a new animation.
                            if (levelAnimator != null && !levelAnimator.isRunning()) {
                                levelAnimator.setFloatValues(startLevel, targetHeight);
                                levelAnimator.start();
                                return;
                            } else {
                                domain.dispatchEvent(NetworkEvent.unitStateWasChanged, unit);
                                return;
                            }
                        }
                        if (levelAnimator == null) {
                            return;
                        }
                        levelAnimator.setFloatValues(startLevel, targetLevel);
                        // The duration scales with distance at 2000 ms for the full range; for
                        // example, moving from 0.2 to 0.7 takes 1000 ms.
                        levelAnimator.setDuration(Math.round(2000 * Math.abs(startLevel - targetLevel)));
                        levelAnimator.start();
                    }
                }
            }

            // A confirmed single tap closes the dimmer through the main UI.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                casa.mainUi.hideDimmer();
                return true;
            }

            // Touch down stops any running animation, makes the touch point the new anchor, and
            // blocks model updates until onTouch sees the finger go up.
            @Override
            public boolean onDown(MotionEvent event) {
                if (levelAnimator != null) {
                    levelAnimator.cancel();
                }
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragOffsetY = 0.0f;
                dragOffsetX = 0.0f;
                moved = false;
                ignoreEvents = true;
                // Height mode resumes from the head's current position when an animation follows.
                if (panType == DimmerPanType.DimmerPanTypeHeight) {
                    startLevel = level;
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                Log2.debug(this + "single tap up " + event);
                return true;
            }

            // property setter driven by the "level" animator
            @Keep
            @KeepName
            public void setLevel(float newLevel) {
                // Only height mode reacts; startLevel follows each frame, so a later animation
                // starts from where the head is drawn.
                if (panType == DimmerPanType.DimmerPanTypeHeight) {
                    level = newLevel;
                    startLevel = newLevel;
                    updateHeightDisplay(false);
                }
            }
        };
        // Removed again in releaseSlider.
        domain.addListener(levelListener);
        gestureDetector = new GestureDetector(dialogView.getContext(),
                (GestureDetector.OnGestureListener) levelListener);
        // ofObject with the property name "level" reaches setLevel by reflection, which is why
        // that setter carries the keep annotations.
        levelAnimator =
                ObjectAnimator.ofObject(levelListener, "level", new FloatEvaluator(), 0.0f, 1.0f);
        levelAnimator.setDuration(2000);

        setupPanTypeButtons();
    }

    /**
     * Entry point for touches from outside the dialog; they are ignored while the domain is
     * inactive or when either argument is null.
     */
    public void handleTouch(Fixture2 symbol, MotionEvent event) {
        if (!domain.active) {
            return;
        }
        if (symbol == null || event == null) {
            return;
        }
        processMotion(symbol, event);
    }

    /**
     * Runs one step of the drag gesture. While Selecting, it works out the mode from the selection
     * and the drag direction. Once a mode is active, it opens the dialog if needed, then moves the
     * level by the drag delta and redraws.
     */
    public final void processMotion(Fixture2 selection, MotionEvent event) {
        // Events are copied with obtain, because the system may reuse the original MotionEvent
        // after delivery.
        if (panType != DimmerPanType.DimmerPanTypeSelecting
                && (panType == DimmerPanType.DimmerPanTypeHiding
                        || dialogView == null || handler == null)) {
            pendingEvents.add(MotionEvent.obtain(event));
            return;
        }
        // The list is swapped out before the replay, so events queued again during the replay go
        // into the new list instead of changing the one being iterated.
        if (!pendingEvents.isEmpty()) {
            List<MotionEvent> list = pendingEvents;
            pendingEvents = new ArrayList<MotionEvent>();
            for (MotionEvent e : list) {
                handleTouch(selection, e);
            }
        }
        // The first event only anchors the gesture and produces no change.
        if (Float.isNaN(lastX)) {
            lastX = downX = event.getX();
            lastY = downY = event.getY();
            dragOffsetY = dragOffsetX = 0.0f;
            moved = false;
            return;
        }
        // Delta from the previous point, with the handover offset removed so the coordinates stay
        // continuous.
        float offsetX = event.getX() - dragOffsetX - lastX;
        float offsetY = event.getY() - dragOffsetY - lastY;
        lastX = event.getX() - dragOffsetX;
        lastY = event.getY() - dragOffsetY;
        if (panType == DimmerPanType.DimmerPanTypeSelecting) {
            // Capabilities are checked once per gesture, in this order: vertical level, then
            // temperature, then height, then plain level.
            if (pendingPanType == DimmerPanType.DimmerPanTypeSelecting) {
                this.selection = selection;
                int tmp[] = new int[2];
                if (selection.hasVertical()) {
                    pendingPanType = DimmerPanType.DimmerPanTypeVertical;
                    level = this.selection.getVerticalLevel();
                } else if (this.selection.getKelvinRange(tmp)) {
                    pendingPanType = DimmerPanType.DimmerPanTypeTemperature;
                    minTemperature = tmp[0];
                    maxTemperature = tmp[1];
                    int i = this.selection.getKelvin();
                    // For example, a range of 2700–6500 K with the selection at 4600 K gives (4600
                    // - 2700) / 3800 = 0.5.
                    float w = (float) (maxTemperature - minTemperature);
                    if (w > 0) {
                        level = (float) (i - minTemperature) / w;
                    } else {
                        level = 0;
                    }
                } else {
                    heightSource = UI.findHeightSlider(this.selection);
                    heightControl = null;
                    if (heightSource != null) {
                        setupHeightControl(selection);
                    }
                    if (heightControl != null) {
                        pendingPanType = DimmerPanType.DimmerPanTypeHeight;
                        level = heightControl.level;
                    } else {
                        heightControl = null;
                        pendingPanType = DimmerPanType.DimmerPanTypeNone;
                        level = this.selection.getLevel();
                    }
                }
            }
            // With no vertical mode available, any drag adjusts the brightness level.
            if (pendingPanType == DimmerPanType.DimmerPanTypeNone) {
                panType = DimmerPanType.DimmerPanTypeLevel;
            } else {
                // Movement under 10 px keeps Selecting. Otherwise a mostly vertical drag takes the
                // pending mode and a mostly horizontal one takes Level; for example, dx 4 and dy
                // 15 choose the vertical mode.
                float distanceX = Math.abs(event.getX() - dragOffsetX - downX);
                float distanceY = Math.abs(event.getY() - dragOffsetY - downY);
                if (Math.max(distanceX, distanceY) < 10.0f) {
                    panType = DimmerPanType.DimmerPanTypeSelecting;
                } else if (distanceY > distanceX) {
                    panType = pendingPanType;
                } else {
                    panType = DimmerPanType.DimmerPanTypeLevel;
                }
                if (panType == DimmerPanType.DimmerPanTypeLevel) {
                    level = this.selection.getLevel();
                }
            }
        }
        // A selection that cannot be dimmed gets no slider at all.
        if (panType == DimmerPanType.DimmerPanTypeLevel && !this.selection.isDimmable()) {
            panType = DimmerPanType.DimmerPanTypeNone;
        }
        switch (panType) {
            case DimmerPanTypeSelecting:
            case DimmerPanTypeHiding:
            case DimmerPanTypeNone:
                break;
            default:
                // The first move in an active mode only opens the dialog; later moves change the
                // level once the view and handler exist.
                if (dialogView == null || handler == null) {
                    showDialog();
                    return;
                }
                // The layout is applied again on every move, so it always matches the current
                // panType.
                applyPanTypeLayout();
                switch (panType) {
                    case DimmerPanTypeLevel:
                        int msec;
                        // Horizontal drag; for example, level 0.3 plus 48 px over a 240 px range
                        // gives 0.5. Values that round to 0 or 1000 are snapped to exactly 0 or 1.
                        level = UiUtils.clamp((level + offsetX / (float) dragRange));
                        msec = Math.round(level * 1000);
                        if (msec == 0) {
                            level = 0;
                        } else if (msec == 1000) {
                            level = 1;
                        }
                        levelBar.setProgress(msec);
                        // Background alpha runs from 0.6 to 0.9 of full; level 0.5 gives 0.75 *
                        // 256 = 192, so the color is 0xC0FFFFFF.
                        double a = 0.6 + 0.3 * level;
                        background.setColor(((Math.round((float) a * 256.0f) & 0xff) << 24) + 0xFFFFFF);
                        labelY = levelBar.getY()
                                - ((ViewGroup.MarginLayoutParams) levelBar.getLayoutParams()).topMargin;
                        levelX = levelBar.getX() + Math.round(level * levelBar.getWidth());
                        tooltip
                                .setText(String.format(Locale.US, "%d%%", Math.round(level * 100)));
                        tooltip.setTranslationX(levelX - tooltip.getWidth() / 2.0f);
                        tooltip.setTranslationY(labelY - tooltip.getHeight());
                        tooltip.bringToFront();
                        // run later writes the new level to the selection on the handler's thread.
                        handler.post(this);
                        break;
                    case DimmerPanTypeTemperature:
                        // A downward drag raises the level toward maxTemperature, which the bottom
                        // label shows; for example, level 0.25 of 2700–6500 K gives 3650 K.
                        level = UiUtils.clamp((level + offsetY / (float) dragRange));
                        temperatureValue = (int) (minTemperature
                                + level * (maxTemperature - minTemperature));
                        updateTemperatureDisplay();
                        handler.post(this);
                        break;
                    case DimmerPanTypeVertical:
                        level = UiUtils.clamp((level + offsetY / (float) dragRange));
                        updateVerticalLevel();
                        handler.post(this);
                        break;
                    case DimmerPanTypeHeight:
                        // Height is not written on each move; onTouch posts the write when the
                        // finger goes up.
                        level = UiUtils.clamp((level + offsetY / (float) dragRange));
                        updateHeightDisplay(true);
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Ends a gesture. If a value was written, it notifies listeners: for a scene, every scene in
     * the same network (or across the site's networks) that contains one of its fixtures, each
     * once; otherwise each selected unit. It then removes the listener and resets all gesture
     * state.
     */
    public final void releaseSlider() {
        if (selection != null && changed) {
            if (selection instanceof Scene) {
                Scene scene = (Scene) selection;
                ArrayList<Scene> toNotify = new ArrayList<Scene>();
                for (SceneEntry entry : scene.getFixtureStates()) {
                    Unit fixture = entry.unit;
                    ArrayList<app.core.model.Unit> networks = new ArrayList<app.core.model.Unit>();
                    if (scene.network != null) {
                        networks.add(scene.network);
                    } else if (scene.getSite() != null) {
                        networks.addAll(scene.getSite().networks);
                    }
                    for (app.core.model.Unit network : networks) {
                        ArrayList<Scene> children = new ArrayList<Scene>();
                        for (Scene candidate : (List<Scene>) (List<?>) network.getScenes()) {
                            if (candidate.containsUnit(fixture)) {
                                children.add(candidate);
                            }
                        }
                        for (Scene child : children) {
                            if (!toNotify.contains(child)) {
                                toNotify.add(child);
                            }
                        }
                    }
                }
                for (Scene toNotify_1 : toNotify) {
                    domain.dispatchEvent(NetworkEvent.sceneStateWasChanged, toNotify_1);
                }
            } else {
                for (Unit unit : selection.getUnits()) {
                    domain.dispatchEvent(NetworkEvent.unitStateWasChanged, unit);
                }
            }
        }
        if (levelListener != null) {
            domain.removeListener(levelListener);
            levelListener = null;
        }
        selection = null;
        lastX = lastY = downX = downY = dragOffsetX = dragOffsetY = 0.0f;
        // NaN anchors make the next processMotion call start a fresh gesture.
        lastX = lastY = Float.NaN;
        downX = downY = Float.NaN;
        moved = false;
        pendingEvents.clear();
        // Returning to Selecting makes the next gesture check the selection's capabilities again.
        panType = pendingPanType = DimmerPanType.DimmerPanTypeSelecting;
        changed = false;
        hasSelection = false;
        heightSource = null;
        heightControl = null;
        if (levelAnimator != null) {
            levelAnimator.cancel();
            levelAnimator = null;
        }
    }

    /**
     * Hides every part of the slider, then shows only the parts for the current panType. It also
     * makes the dialog view the receiver of touches, which go to onTouch.
     */
    public final void applyPanTypeLayout() {
        levelBar.setAlpha(0);
        topLabel.setAlpha(0);
        bottomLabel.setAlpha(0);
        bottomLabel.setVisibility(View.VISIBLE);
        verticalContainer.setAlpha(0);
        tooltip.setAlpha(0);
        dialogView.setAlpha(1);
        dialogView.setOnTouchListener(this);
        touchView = dialogView;

        View vertical_top = dialogView.findViewById(R.id.vertical_top);
        vertical_top.setVisibility(View.GONE);
        View vertical_bottom = dialogView.findViewById(R.id.vertical_bottom);
        vertical_bottom.setVisibility(View.GONE);
        verticalCenter.setVisibility(View.GONE);
        TextView vertical_top_label = (TextView) dialogView.findViewById(R.id.vertical_top_label);
        vertical_top_label.setVisibility(View.GONE);
        TextView vertical_center_label =
                (TextView) dialogView.findViewById(R.id.vertical_center_label);
        vertical_center_label.setVisibility(View.GONE);
        TextView vertical_bottom_label =
                (TextView) dialogView.findViewById(R.id.vertical_bottom_label);
        vertical_bottom_label.setVisibility(View.GONE);

        ImageView canopy = (ImageView) dialogView.findViewById(R.id.canopy);
        canopy.setVisibility(View.GONE);
        View canopy_m = dialogView.findViewById(R.id.canopy_m);
        canopy_m.setVisibility(View.GONE);
        View canopy_r = dialogView.findViewById(R.id.canopy_r);
        canopy_r.setVisibility(View.GONE);
        View canopy_l = dialogView.findViewById(R.id.canopy_l);
        canopy_l.setVisibility(View.GONE);

        bodyImage.setVisibility(View.GONE);
        headImage.setVisibility(View.GONE);
        targetImage.setVisibility(View.GONE);
        GradientDrawable gd;

        // Outside height mode, the plain pin view takes back the role that the head or target
        // image holds in height mode.
        if (panType != DimmerPanType.DimmerPanTypeHeight
                && (verticalPin == headImage || verticalPin == targetImage)) {
            verticalPin = dialogView.findViewById(R.id.vertical_pin);
            verticalPin.setVisibility(View.VISIBLE);
        }

        switch (panType) {
            case DimmerPanTypeSelecting:
                break;
            case DimmerPanTypeLevel:
                // Each mode sets its own drawable level on the tooltip background: 5000 here, and
                // 2500 or 7500 for the other modes.
                tooltip.getBackground().setLevel(5000);

                levelBar.setAlpha(1);
                tooltip.setAlpha(1);
                break;
            case DimmerPanTypeVertical:
                topLabel.setAlpha(1);
                bottomLabel.setAlpha(1);
                gd = (GradientDrawable) topLabel.getBackground();
                gd.setColor(UiUtils.getColor(casa, R.color.secondaryhighlight));
                gd = (GradientDrawable) bottomLabel.getBackground();
                gd.setColor(UiUtils.getColor(casa, R.color.secondaryhighlight));

                verticalContainer.setAlpha(1);
                verticalCenter.setVisibility(View.VISIBLE);
                verticalCenter.setAlpha(1);
                break;
            case DimmerPanTypeTemperature:
                // One app variant uses larger 18 sp labels without padding.
                if (casa.appMode.isVariant(VariantConfig.Variant.Flos)) {
                    topLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    bottomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    topLabel.setPadding(0, 0, 0, 0);
                    bottomLabel.setPadding(0, 0, 0, 0);
                }
                topLabel.setAlpha(1);
                bottomLabel.setAlpha(1);
                verticalContainer.setAlpha(1);
                verticalCenter.setAlpha(0);
                tooltip.setAlpha(1);
                tooltip.getBackground().setLevel(rightSide ? 7500 : 2500);
                String top = getTemperatureLabel(true);
                String bottom = getTemperatureLabel(false);
                // Without resolved label texts, plain "<value> K" labels are used; for example, a
                // minimum of 2700 shows "2700 K".
                if (top == null || bottom == null) {
                    topLabel.setText(String.format(Locale.US, "%d K", minTemperature));
                    bottomLabel.setText(String.format(Locale.US, "%d K", maxTemperature));
                } else {
                    topLabel.setText(String.format(Locale.US, top, minTemperature));
                    bottomLabel.setText(String.format(Locale.US, bottom, maxTemperature));
                }
                int color =
                        UiUtils.getColor(casa,
                                casa.appMode.isVariant(VariantConfig.Variant.Flos,
                                        VariantConfig.Variant.Centrsvet)
                                        ? R.color.black
                                        : R.color.gray);
                gd = (GradientDrawable) topLabel.getBackground();
                gd.setColor(color);
                gd = (GradientDrawable) bottomLabel.getBackground();
                gd.setColor(color);
                break;
            case DimmerPanTypeHeight:
                topLabel.setAlpha(0);
                bottomLabel.setAlpha(0);
                bottomLabel.setVisibility(View.GONE);
                verticalContainer.setAlpha(1);
                ((ViewGroup) verticalContainer.getParent()).setClipChildren(false);
                int lineColor = UiUtils.getColor(casa, R.color.lightbackground);
                verticalBar.setBackgroundColor(lineColor);
                verticalCenter.setBackgroundColor(lineColor);
                float textSize = casa.getResources().getDisplayMetrics().density * 17;
                ViewGroup.LayoutParams vp = verticalCenter.getLayoutParams();
                float lineWidth = 8 * textSize;
                vp.width = Math.round(lineWidth);

                vertical_top.setVisibility(View.VISIBLE);
                vertical_top.setBackgroundColor(lineColor);
                vertical_top.getLayoutParams().width = Math.round(lineWidth);

                vertical_bottom.setVisibility(View.VISIBLE);
                vertical_bottom.setBackgroundColor(lineColor);
                vertical_bottom.getLayoutParams().width = Math.round(lineWidth);

                tooltip.setAlpha(1);
                tooltip.getBackground().setLevel(7500);
                float textX = -9 * textSize;
                vertical_top_label.setVisibility(View.VISIBLE);
                vertical_top_label.setText(heightControl.valueView.getText());
                vertical_top_label.setTranslationX(textX);
                vertical_top_label.setTranslationY(-textSize * 3 / 4);
                vertical_bottom_label.setVisibility(View.VISIBLE);
                vertical_bottom_label.setText(heightControl.valueView.getText());
                vertical_bottom_label.setTranslationX(textX);
                vertical_bottom_label.setTranslationY(textSize * 2 / 3);
                // The control is set to 0, 0.5 and 1 in turn to read its formatted text for the
                // three labels; it is left at 1 until updateHeightDisplay sets the real level.
                heightControl.setLevel(0);
                vertical_top_label.setText(heightControl.valueView.getText());
                heightControl.setLevel(0.5f);
                vertical_center_label.setText(heightControl.valueView.getText());
                heightControl.setLevel(1);
                vertical_bottom_label.setText(heightControl.valueView.getText());

                int textColor =
                        UiUtils.getColor(casa,
                                casa.appMode.isVariant(VariantConfig.Variant.Flos)
                                        ? R.color.black
                                        : R.color.gray);
                gd = (GradientDrawable) topLabel.getBackground();
                gd.setColor(textColor);
                gd = (GradientDrawable) bottomLabel.getBackground();
                gd.setColor(textColor);

                // This works out to -0.825 units; for example, 34 px gives a canopy offset of
                // about -28 px.
                float canopyY = 4 * textSize / 5 + -6.5f * textSize / 4;
                canopy.setVisibility(View.VISIBLE);
                canopy.setTranslationY(canopyY);
                canopy_m.setVisibility(View.VISIBLE);
                canopy_m.setTranslationY(canopyY);
                canopy_l.setVisibility(View.VISIBLE);
                canopy_l.setTranslationY(canopyY);
                float canopyX = textSize * 5.72f / 2;
                canopy_l.setTranslationX(-canopyX + 3);
                canopy_r.setVisibility(View.VISIBLE);
                canopy_r.setTranslationY(canopyY);
                canopy_r.setTranslationX(canopyX - 3);

                bodyImage.setVisibility(View.VISIBLE);

                headImage.setVisibility(View.VISIBLE);
                if (verticalPin == targetImage) {
                    targetImage.setVisibility(View.VISIBLE);
                    targetImage.setAlpha(0.3f);
                }

                // The head image becomes the pin unless the head or target image already holds
                // that role.
                if (verticalPin != headImage && verticalPin != targetImage) {
                    verticalPin.setVisibility(View.GONE);
                    verticalPin = headImage;
                }
        }
    }

    /**
     * Uses a fixed translucent tint, sets the height control to level, and places the pin and
     * label using the control's formatted value.
     */
    public void updateHeightDisplay(boolean updateTooltip) {
        applyBackgroundColors(new int[] {0xCC869DA7, 0xCC869DA7});
        heightControl.setLevel(level);
        updateLabelPosition(heightControl.valueView.getText().toString(), updateTooltip);
    }

    /**
     * Selector buttons switch between temperature and height mode; the choice is stored and
     * redrawn through setupPanTypeButtons.
     */
    @Override
    @SuppressLint("ResourceType") public void onClick(View v) {
        if (v.getId() == R.string.control_temperature) {
            panType = DimmerPanType.DimmerPanTypeTemperature;
            int[] range = new int[2];
            selection.getKelvinRange(range);
            applyTemperatureRange(range);
        } else if (v.getId() == R.string.control_height) {
            panType = DimmerPanType.DimmerPanTypeHeight;
            level = heightControl.level;
        } else {
            return;
        }
        setupPanTypeButtons();
    }

    /**
     * Highlights the button for the current mode and stores the mode's ordinal under "lastbutton"
     * for showSlider. It then applies the layout and, once the vertical bar has a real height,
     * redraws the current mode, because pin positions depend on that height.
     */
    public final void setupPanTypeButtons() {
        int size = selectorLayout.getFlexItemCount();
        for (int i = 0; i < size; ++i) {
            FrameLayout f = (FrameLayout) selectorLayout.getChildAt(i);
            View l = f.getChildAt(0);
            if (l instanceof TextView) {
                TextView t = (TextView) l;
                int id = f.getId();
                if (id == R.string.control_temperature) {
                    t.setTextColor(panType == DimmerPanType.DimmerPanTypeTemperature ? UiUtils.highlightColor
                            : 0xFF767677);
                } else if (id == R.string.control_height) {
                    t.setTextColor(
                            panType == DimmerPanType.DimmerPanTypeHeight ? UiUtils.highlightColor : 0xFF767677);
                }
            }
        }
        casa.mainUi.preferences.edit().putInt("lastbutton", panType.ordinal()).apply();
        applyPanTypeLayout();
        verticalBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View itemView, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (verticalBar.getHeight() > 0) {
                    Handler h = app.core.model.Unit.handler;
                    if (h != null) {
                        h.post(new Runnable() {
                            public boolean posted;

                            @Override
                            public void run() {
                                if (posted) {
                                    switch (panType) {
                                        case DimmerPanTypeVertical:
                                            updateVerticalLevel();
                                            break;
                                        case DimmerPanTypeTemperature:
                                            updateTemperatureDisplay();
                                            break;
                                        case DimmerPanTypeHeight:
                                            showTargetImage();
                                            updateHeightDisplay(true);
                                            break;
                                    }
                                } else {
                                    posted = true;
                                    casa.runOnUiThread(this);
                                }
                            }
                        });
                    }
                    // The listener removes itself after the first layout with a nonzero height, so
                    // the redraw happens once per call.
                    itemView.removeOnLayoutChangeListener(this);
                }
            }
        });
        // Forces a layout pass, so the listener above is sure to run.
        verticalBar.requestLayout();
    }

    /**
     * Switches to temperature mode and derives level from the selection's current Kelvin value,
     * clamped to the range. temperatureValue is rebuilt from the clamped level; for example, 7000
     * K in a 2700–6500 K range becomes level 1 and 6500 K.
     */
    public void applyTemperatureRange(int[] range) {
        panType = DimmerPanType.DimmerPanTypeTemperature;
        minTemperature = range[0];
        maxTemperature = range[1];
        int i = selection.getKelvin();
        float w = (float) (maxTemperature - minTemperature);
        if (w > 0) {
            level = UiUtils.clamp((float) (i - minTemperature) / w);
        } else {
            level = 0;
        }
        temperatureValue = (int) Math.round(minTemperature + level * (maxTemperature - minTemperature));
    }

    /**
     * Moves the pin to the bar's top plus level times its height, centered on the pin. For
     * example, a bar at y 100 with height 400 and a 20 px pin at level 0.25 gives y 190. The
     * tooltip sits beside the bar on the chosen side, offset by the level bar's top margin.
     */
    public final void updateLabelPosition(String label, boolean showTooltip) {
        float height = verticalBar.getHeight();
        float y = verticalBar.getY();
        float top = y - verticalPin.getHeight() / 2.0f;
        verticalPin.setY(top + level * height);
        verticalPin.bringToFront();
        labelY = verticalContainer.getY() + y + level * height;
        int edge =
                ((ViewGroup.MarginLayoutParams) levelBar.getLayoutParams()).topMargin;
        levelX = verticalContainer.getX() + (rightSide ? verticalContainer.getWidth() + edge : -edge);
        if (showTooltip) {
            // On the right side in height mode, spaces become line breaks so the label stays
            // narrow.
            tooltip.setText(rightSide && panType == DimmerPanType.DimmerPanTypeHeight ?
                    label.replace(' ', '\n') : label);
            tooltip.setTranslationX(levelX - (rightSide ? 0 : tooltip.getWidth()));
            tooltip.setTranslationY(labelY - tooltip.getHeight() / 2.0f);
            tooltip.bringToFront();
        }
        // In height mode on the right side, the body image stretches down to the head: height
        // times level.
        if (rightSide && panType == DimmerPanType.DimmerPanTypeHeight
                && verticalPin == headImage) {
            ViewGroup.LayoutParams lp = bodyImage.getLayoutParams();
            lp.height = Math.round(height * level);
        }
    }

    /**
     * Runs once, after the dialog's first layout. It clears the background of the platform's
     * custom panel and sets the level bar's width to 60 percent of the screen on large screens (75
     * percent otherwise), by shrinking both side margins by half the difference. For example, 1080
     * px gives 810 px, so a 600 px bar loses 105 px of margin on each side. The spacer heights
     * come from the screen height.
     */
    @Override
    public void onLayoutChange(View itemView, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        itemView.removeOnLayoutChangeListener(this);

        Dialog box = getDialog();
        if (box != null) {
            View panel = box.findViewById(
                    box.getContext().getResources().getIdentifier("customPanel", "id", "android"));
            if (panel != null) {
                panel.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        DisplayMetrics dm = casa.getResources().getDisplayMetrics();

        int width = Math.round(dm.widthPixels * (casa.isLargeScreen() ? 0.6f : 0.75f));

        int margin = (width - levelBar.getWidth()) / 2;

        if (margin != 0) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) levelBar.getLayoutParams();
            lp.setMarginStart(lp.getMarginStart() - margin);
            lp.setMarginEnd(lp.getMarginEnd() - margin);
            levelBar.setLayoutParams(lp);
        }

        // For example, a 2000 px screen at density 2 gives 600 - 194 = 406 px on top and 372 px on
        // the bottom.
        int spaceTop = Math.round(0.3f * dm.heightPixels - 97 * dm.density);
        int spaceBottom = Math.round(spaceTop - 17 * dm.density);

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) bottomSpace.getLayoutParams();
        rp.height = spaceBottom;
        bottomSpace.setLayoutParams(rp);

        rp = (RelativeLayout.LayoutParams) topSpace.getLayoutParams();
        rp.height = spaceTop;
        topSpace.setLayoutParams(rp);
    }

    /**
     * Touches on the dialog view go to the gesture detector first. On finger up, model updates are
     * allowed again, and a height drag commits the target and posts the write. Without a detector,
     * finger up closes the dimmer. Move events feed processMotion only while the dialog is mostly
     * opaque and a slider mode is active.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility") public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector != null) {
            if (gestureDetector.onTouchEvent(event)) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                ignoreEvents = false;
                if (verticalPin == targetImage) {
                    targetLevel = level;
                    verticalPin = headImage;
                    handler.post(this);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
            casa.mainUi.hideDimmer();
            return false;
        }
        if (dialogView != null && dialogView.getAlpha() > 0.5
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            switch (panType) {
                case DimmerPanTypeLevel:
                case DimmerPanTypeTemperature:
                case DimmerPanTypeVertical:
                case DimmerPanTypeHeight:
                    break;
                default:
                    return true;
            }
            // The first move records how far this view's coordinates lie from the last point seen,
            // so processMotion continues the gesture without a jump.
            if (!moved) {
                moved = true;
                dragOffsetX = event.getX() - lastX;
                dragOffsetY = event.getY() - lastY;
            }
            if (selection != null) {
                // In height mode the drag moves the target marker, starting from the requested
                // height rather than the measured one.
                if (verticalPin == headImage) {
                    verticalPin = targetImage;
                    level = targetLevel;
                }
                processMotion(selection, event);
            }
        }
        return true;
    }

    /**
     * Tints the background with the color of the current Kelvin value and labels it rounded down
     * to 50 K; for example, 4637 K shows "4600K".
     */
    public void updateTemperatureDisplay() {
        int color = UiUtils.kelvinToColor(temperatureValue, 0.85f);
        applyBackgroundColors(new int[] {color, color});
        updateLabelPosition(String.format(Locale.US, "%dK", temperatureValue - temperatureValue % 50),
                true);
    }

    public final void showDialog() {
        FragmentManager manager = casa.getSupportFragmentManager();
        // The static flag and the paused check keep a second slider dialog from opening. onDetach clears
        // the flag.
        if (sliderShowing || casa.isPaused()) {
            return;
        }
        sliderShowing = true;
        // A SliderLooperTask thread starts alongside the dialog; onDetach later quits the
        // handler's looper.
        new Thread(new SliderLooperTask(this)).start();
        UiUtils.prepareFragmentManager(manager);
        UiUtils
                .showDialog(DimmerView.this, manager, "sliderView");
    }

    /**
     * Closes the dimmer at once: a shown (or still opening) dialog is dismissed, which releases the
     * slider in onDetach; without one only the gesture state is released.
     */
    public void hideNow() {
        if (sliderShowing) {
            // Hiding makes processMotion queue events, run release the slider, and onCreateDialog
            // cancel at once if it has not built the view yet.
            panType = DimmerPanType.DimmerPanTypeHiding;
            if (getDialog() != null) {
                dismissAllowingStateLoss();
            }
        } else {
            releaseSlider();
        }
    }

    /**
     * mutate keeps color changes on this dialog's own drawable. Passing the same color twice gives
     * a solid fill; two colors give a gradient.
     */
    public final void applyBackgroundColors(int[] colors) {
        background = (GradientDrawable) background.mutate();
        background.setColor(colors[0]);
        background.setColors(colors);
        if (dialog != null) {
            dialog.getWindow().setBackgroundDrawable(background);
        }
    }

    /**
     * Waits through a one-shot layout listener until the target image has a height, then draws it
     * at targetLevel by briefly making it the pin. The head is made the pin again afterwards,
     * while level keeps the target value.
     */
    public void showTargetImage() {
        targetImage.setVisibility(View.VISIBLE);
        targetImage.setAlpha(0.3f);
        if (targetImage.getHeight() == 0) {
            targetImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View itemView, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (targetImage.getHeight() > 0) {
                        targetImage.removeOnLayoutChangeListener(this);
                        showTargetImage();
                    }
                }
            });
            targetImage.requestLayout();
            return;
        }

        level = targetLevel;
        verticalPin = targetImage;
        updateHeightDisplay(true);
        verticalPin = headImage;
    }

    /**
     * Shows only a text label and the level bar on a half-transparent white background. If the
     * dialog is not ready, it only opens it, and nothing is shown on this call.
     */
    public void showLevelText(CharSequence text, float level) {
        if (dialogView == null || handler == null) {
            showDialog();
            return;
        }
        levelBar.setAlpha(0);
        topLabel.setAlpha(0);
        bottomLabel.setAlpha(0);
        verticalContainer.setAlpha(0);
        tooltip.setAlpha(0);
        dialogView.setAlpha(1);
        topLabel.setAlpha(1);
        levelBar.setAlpha(1);

        // Same scale as the level drag: level 0.42 shows progress 420 of 1000.
        int msec = Math.round(level * 1000);
        levelBar.setProgress(msec);
        topLabel.setText(text);
        background.setColor(0x80ffffff);
    }

    /**
     * Quits the handler's looper, clears the shared showing flag and drops the view before
     * releasing the slider, so any late posts or touches see a closed dimmer.
     */
    @Override
    public void onDetach() {
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
        sliderShowing = false;
        dialogView = null;

        super.onDetach();
        releaseSlider();
        Log2.debug(this + "onDetach");
    }

    /**
     * Shows the split as two percentages and a two-color gradient. For example, level 0.3 shows
     * "70" on top and "30" below, with top alpha 179 and bottom alpha 77. Values within 0.005 of
     * either end snap to exactly 0 or 1.
     */
    public void updateVerticalLevel() {
        int v = Math.round(level * 100);
        if (v == 0) {
            level = 0;
        } else if (v == 100) {
            level = 1;
        }
        topLabel.setText(String.valueOf(100 - v));
        bottomLabel.setText(String.valueOf(v));
        int c1 = ((Math.round((0 + (1 - level)) * 255) & 0xff) << 24) + 0xFFFFFF;
        int c2 = ((Math.round((0 + level) * 255) & 0xff) << 24) + 0xFFFFFF;
        applyBackgroundColors(new int[] {c1, c2});
        float height = verticalBar.getHeight();
        float y = verticalBar.getY();
        float top = y - verticalPin.getHeight() / 2.0f;
        verticalPin.setY(top + level * height);
    }

    /**
     * Posted to the handler by drag steps; writes the current value of the active mode to the
     * selection and marks the gesture as changed. In the Hiding state it releases the slider
     * instead.
     */
    @Override
    public void run() {
        boolean update = false;
        switch (panType) {
            case DimmerPanTypeLevel:
                if (selection == null) {
                    return;
                }
                selection.setLevel(level);
                update = true;
                break;
            case DimmerPanTypeTemperature:
                if (selection == null) {
                    return;
                }
                selection.setKelvin(temperatureValue);
                update = true;
                break;
            case DimmerPanTypeVertical:
                if (selection == null) {
                    return;
                }
                selection.setVerticalLevel(level);
                update = true;
                break;
            case DimmerPanTypeHeight:
                if (selection == null) {
                    return;
                }
                heightControl.setLevel(level);
                heightControl.applyLevel();
                update = true;
                break;
            case DimmerPanTypeHiding:
                releaseSlider();
                return;
        }
        if (update) {
            changed = true;
        }
    }

    /**
     * Constant prefix for the debug log lines above.
     */
    @Override
    public String toString() {
        return "DimmerView: ";
    }
}
