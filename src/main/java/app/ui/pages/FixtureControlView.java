/*
 * Binds one fixture control to the views of a list row and keeps the two in step, whether it
 * appears as a slider, a segmented selector, an on/off switch, a button or an indicator or sensor
 * readout. The constructor picks the effective control type, finds the child views and sets them
 * up by the type's ordinal; slider types keep a normalized level in 0..1 that maps to a 0..1000
 * SeekBar. User input goes through setLevel, which clamps the level and redraws, and then
 * applyLevel, which writes the level to the unit's state, to the fixture, or, for colour channels,
 * to the parent control through propagateValues. Outside changes arrive through onUnitStateChanged
 * and onSceneChanged. Level updates are skipped while the user drags or holds a step button, and
 * onUnitStateChanged also skips them while the view is marked selected.
 */
package app.ui.pages;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import com.google.android.flexbox.FlexboxLayout;

import app.model.BallastParameter;
import app.model.ControlGroup;
import app.model.ControlType;
import app.model.Fixture2;
import app.model.FixtureControl;
import app.model.RangeParameter;
import app.model.Scene;
import app.model.SensorParameter;
import app.model.SensorValueType;
import app.model.TemperatureControl;
import app.model.Unit;
import app.model.VariantConfig;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FixtureControlView extends BaseControlView
        implements ChildControl, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        View.OnLongClickListener {

    /**
     * True from onStartTrackingTouch until onStopTrackingTouch, and cleared by startRepeat. isBusy
     * reports it, and canApplyLevel returns false while it is set.
     */
    public boolean tracking;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL by repeatTouchListener.
     * onLongClick and each startRepeat round only step while it is still true, so releasing the
     * button ends the repeat.
     */
    public boolean pressed;
    /**
     * Set through onChildChanged. While true, onUnitStateChanged returns at once, so outside
     * updates cannot move a control the user has just changed.
     */
    public boolean selected;
    /**
     * Working hue/saturation/value triple for the RGB type. It starts at hue 0, saturation 0,
     * value 1. Each channel's slider edits one entry, and setColorComponents fills in the other
     * entry from the sibling channel.
     */
    public final float[] hsv = new float[] {
        0, 0, 1
    };
    /**
     * Chromaticity point for the XY type; channel picks which coordinate this slider edits.
     */
    public final PointF xy = new PointF();
    public final Fixture2 fixture;
    public final ControlType controlType;
    public final FixtureControl control;
    public final FixtureControl colorControl;
    /**
     * Drag bookkeeping. -1 means no progress change has happened since the touch started. After
     * the first change it holds the level from before that change. It becomes -2 once a second
     * change arrives. onStopTrackingTouch treats a value of 0 or more as a single-step tap.
     */
    public float pendingLevel;
    /**
     * Index of the highlighted segment button, or -1 when none matches.
     */
    public int selectedSegment;
    /**
     * Normalized level, kept in 0..1 by setLevel's clamp; multiplied by 1000 for the SeekBar.
     */
    public float level;
    /**
     * 0 or 1, taken from the row view's id for RGB and XY rows. For RGB, 1 is saturation and
     * anything else is hue; for XY, 0 is x and 1 is y.
     */
    public int channel;
    public ChildControl parentControl;
    /**
     * Packed colour of the RGB channel, null until setColorInternal or setLevel first stores one;
     * updateDisplay unboxes it for the ordinal 3 text.
     */
    public Integer colorValue;
    /**
     * Format for formatValue; the constructor replaces it with the control's own format when one
     * is given.
     */
    public String valueFormat = "%.1f";
    public ValueFormat formatter;
    public ObjectAnimator animator;
    /**
     * Level of the centre detent, set only for ordinal 19 as (1 - 1/range) / 2. With a range of 63
     * this is 31/63 ≈ 0.492, exactly step 31, so snapToCenter can land on it.
     */
    public float centerLevel;
    /**
     * Steps per value unit when a slider declares no steps: a min..max span of 0..5 gives 50 steps
     * in getLevelRange.
     */
    public float sliderScale = 10;
    /**
     * Only records whether a step button is held down. It returns false so the normal click and
     * long-click listeners still receive the events.
     */
    public final View.OnTouchListener repeatTouchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != FixtureControlView.this.plusButton && v != FixtureControlView.this.minusButton) {
                return false;
            }

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                FixtureControlView.this.pressed = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                FixtureControlView.this.pressed = false;
                break;
            default:
                break;
            }

            return false;
        }
    };
    /**
     * Filled highlight drawn behind the chosen segment button; updateDisplay moves it from button
     * to button.
     */
    public GradientDrawable selectedBackground;

    /**
     * Same as the full constructor with no segments, so slider types get a plain slider with step
     * buttons.
     */
    public FixtureControlView(Unit unit, final FixtureControl control, View itemView, Fixture2 fixture, boolean disambiguate, Casa casa) {
        this(unit, control, itemView, fixture, disambiguate, casa, null);
    }

    /**
     * Setup runs in a fixed order: pick the effective type, resolve the label, find the child
     * views, configure the SeekBar, then run type-specific setup through the ordinal switch.
     * Listeners that send values are attached last, so the initial state assignments do not echo
     * back to the device.
     */
    @SuppressLint("ClickableViewAccessibility")
    public FixtureControlView(Unit unit, final FixtureControl control, View itemView, Fixture2 fixture, boolean disambiguate, Casa casa,
                              JSONArray segments)
    {
        this.unit = unit;
        this.fixture = fixture;
        this.control = control;
        // Every later branch uses controlType, not control.getControlType(), so a one-step range
        // slider bound to a unit goes through the switch setup and the ordinal 16 branch.
        this.controlType = unit != null
                        && control.isRangeType()
                        && control.getControlType() == ControlType.FixtureControlTypeSlider
                        && control.getSteps() == 1
            ? ControlType.FixtureControlTypeOnOff // handle unit binary state as on/off switch in the FixtureControlView
            : control.getControlType()
            ;
        // The fixture type's colour source. applyLevel writes 0 to it when a colour temperature
        // level is applied.
        this.colorControl = unit != null
            ? unit.fixtureType.colorSource
            : null;
        this.casa = casa;
        this.segments = segments;

        // A null format keeps the one-decimal default.
        final String alias = control.getValueFormat();
        if (alias != null) {
            this.valueFormat = alias;
        }

        // onClick recognizes clicks on the whole row by finding this object as the view's tag, as
        // opposed to segment buttons, whose tag is a JSONObject.
        itemView.setTag(this);
        if (casa.domain.eventDispatcher != null) {
            casa.domain.eventDispatcher.register(this, null, -1);
        }

        String label = control.getTitle();
        // Without disambiguation the control title is used as is. With it, the label comes from
        // the unit, or from what the fixture's units have in common.
        if (disambiguate) {
            if (unit != null) {
                label = unit.labelOr(control, 0, new Unit.TypeRef(control));
            }
            else
            if (fixture != null) {
                label = Unit.commonLabel(control, fixture.getUnits(), 0, control.getTitle());
            }
        }

        this.label = itemView.findViewById(R.id.device_control_label);
        this.levelLabel = itemView.findViewById(R.id.device_control_level_label);
        // Labels get click listeners only when disambiguating; onClick then offers a rename
        // dialog. The top label needs a unit, the level label does not.
        if (this.label != null) {
            this.label.setText(label);
            if (disambiguate && unit != null) {
                this.label.setOnClickListener(this);
            }
        }
        if (this.levelLabel != null) {
            this.levelLabel.setText(label);
            if (disambiguate) {
                this.levelLabel.setOnClickListener(this);
            }
        }

        this.switchButton = itemView.findViewById(R.id.device_control_switch);
        this.colorView = itemView.findViewById(R.id.device_control_color);
        // The colour view can be a text or an image view. Exactly one of colorText and colorImage
        // ends up non-null, or both are null if it is neither.
        if (this.colorView instanceof TextView) {
            this.colorText = (TextView) this.colorView;
            this.colorImage = null;
        }
        else
        if (this.colorView instanceof ImageView) {
            this.colorImage = (ImageView) this.colorView;
            this.colorText = null;
            this.colorImage.setColorFilter(UiUtils.highlightColor);
        }
        else {
            this.colorImage = null;
            this.colorText = null;
        }
        this.activity = itemView.findViewById(R.id.device_control_activity);
        this.levelBar = itemView.findViewById(R.id.device_control_level);
        this.segmentLayout = itemView.findViewById(R.id.device_control_segmented);
        this.minusButton = itemView.findViewById(R.id.device_control_minus);
        this.plusButton = itemView.findViewById(R.id.device_control_plus);
        casa.mainUi.applyColorFilters(new View[] {this.minusButton, plusButton}, false, true);
        this.valueView = itemView.findViewById(R.id.device_control_value);

        // Slider setup needs both the bar and its label. A maximum of 1000 gives level steps of
        // 0.001, for example level 0.375 becomes progress 375.
        if (this.levelBar != null && this.levelLabel != null) {
            this.levelBar.setMax(1000);

            // An item view id other than 0 or 1 falls back to channel 0, so an RGB row defaults to
            // hue and an XY row to x.
            if (this.controlType == ControlType.FixtureControlTypeRGB || this.controlType == ControlType.FixtureControlTypeXY) {
                int ind = itemView.getId();
                if (ind < 0 || ind > 1) {
                    ind = 0;
                }

                Fixture2 fx = (unit == null)
                    ? fixture
                    : unit;
                // Parallel arrays indexed by channel: string resources used as fallback, and the
                // keys passed to resolveLabel for a per-fixture label.
                int [] ids = new int[] {
                    (this.controlType == ControlType.FixtureControlTypeRGB) ? R.string.control_colorHue : R.string.control_colorX,
                    (this.controlType == ControlType.FixtureControlTypeRGB) ? R.string.control_colorSaturation : R.string.control_colorY,
                };
                String strIds [] = new String[] {
                    (this.controlType == ControlType.FixtureControlTypeRGB) ? "control_colorHue" : "control_colorX",
                    (this.controlType == ControlType.FixtureControlTypeRGB) ? "control_colorSaturation" : "control_colorY"
                };
                if (fx != null) {
                    this.levelLabel.setText(fx.resolveLabel(strIds[ind], ids[ind], casa));
                }
                else {
                    this.levelLabel.setText(ids[ind]);
                }
                this.channel = ind;

                // The hue channel draws a colour strip from a bitmap as its track. Only the top 1
                // or 2 pixel rows are kept, depending on the vendor variant, so the bar shows one
                // strip of hues. The other channels use the standard level track.
                if (this.controlType == ControlType.FixtureControlTypeRGB && ind == 0) {
                    Bitmap bmp1 = BitmapFactory.decodeResource(this.casa.getResources(), R.drawable.hue_range);

                    this.levelBar.setProgressDrawable(new BitmapDrawable(casa.getResources(), Bitmap.createBitmap(bmp1,
                                0, 0, bmp1.getWidth(), (casa.domain.isVendor(VariantConfig.Variant.Occhio)) ? 1 : 2)));
                }
                else {
                    this.levelBar.setProgressDrawable(UiUtils.getDrawable(this.casa.getResources(), R.drawable.levelprogress).mutate());
                }
            } else {
                this.levelBar.setProgressDrawable(UiUtils.getDrawable(this.casa.getResources(), R.drawable.levelprogress).mutate());
            }

            this.thumb = UiUtils.getDrawable(this.casa.getResources(), R.drawable.thumb).mutate();
            this.levelBar.setThumb(this.thumb);

            // One-shot listener: it removes itself on the first layout of the bar, when the
            // progress drawable's bounds become known.
            this.levelBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                           int oldBottom)
                {
                    if (v == FixtureControlView.this.levelBar) {
                        FixtureControlView.this.levelBar.removeOnLayoutChangeListener(this);

                        Casa ctx = FixtureControlView.this.casa;
                        SeekBar sb = FixtureControlView.this.levelBar;

                        // quick fix to custom progress height
                        Drawable d = sb.getProgressDrawable();
                        // The drawable's height is cut to the levelprogressh dimension, and the
                        // bar moves down by half the difference so the track stays centred. For
                        // example, a height of 20 px with a dimension of 8 px gives bounds of 8 px
                        // and a shift of 6 px. A zero height, before layout, is left alone.
                        Rect r = d.getBounds();
                        int progressh = (int) ctx.getResources().getDimension(R.dimen.levelprogressh);
                        int barh0 = r.bottom - r.top;
                        if (barh0 > 0 && barh0 != progressh) {
                            Log2.debug(" fixing progressh from "+barh0+" to "+progressh);
                            r.bottom = r.top + progressh;
                            d.setBounds(r);
                            sb.setTranslationY((barh0 - progressh)/2.0f);
                        }

                        // The colour depends on the vendor variant. A LightingColorFilter with
                        // multiply 0 and add color replaces every channel but alpha with color, so
                        // the thumb shows a solid tint and keeps its shape.
                        int color = UiUtils.getColor(FixtureControlView.this.casa,
                                (FixtureControlView.this.casa.domain.isVendor(VariantConfig.Variant.SkyLux)
                                ? R.color.highlightColorTab
                                : R.color.secondaryhighlight));

                        ((StateListDrawable) thumb).
                            setColorFilter(
                                new LightingColorFilter(Color.TRANSPARENT, color)
                            );
                    }
                }
            });

            // Animates the bar's progress property. updateProgress sets the target value and
            // restarts it.
            this.animator = ObjectAnimator.ofObject(this.levelBar, "progress",
                    new IntEvaluator(), 0, 1000);
        }
        else {
            this.thumb = null;
        }

        // Ordinal 19 first computes centerLevel from the range, then falls through into the common
        // slider setup shared by the listed ordinals.
        switch (this.controlType.ordinal()) {
        case 19:
            this.centerLevel = (1.0f - (1.0f / getLevelRange())) / 2;
            /* fall-through */
        case 1:
        case 2:
        case 3:
        case 4:
        case 10:
        case 11:
        case 15: {
            if (this.levelBar != null && this.levelLabel != null) {
                ViewGroup.LayoutParams lp;
                // With segments the slider is replaced by buttons. The level label's layout rules
                // are rewritten to span the segment layout, so the label cast to
                // RelativeLayout.LayoutParams assumes a RelativeLayout parent.
                if (segments != null) {
                    if (this.segmentLayout != null) {
                        int nsegs = segments.length();

                        this.segmentLayout.setVisibility(View.VISIBLE);

                        lp = this.levelLabel.getLayoutParams();
                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;

                        rlp.removeRule(RelativeLayout.ALIGN_START);
                        rlp.removeRule(RelativeLayout.START_OF);
                        rlp.addRule(RelativeLayout.ALIGN_START, this.segmentLayout.getId());
                        rlp.addRule(RelativeLayout.ALIGN_END, this.segmentLayout.getId());

                        // Both backgrounds scale with density. The strip is white with a
                        // one-density-pixel highlight border and 9 dp corners. The selected fill
                        // uses 8.5 dp corners and no stroke, so it sits inside that border.
                        final DisplayMetrics dm = casa.getResources().getDisplayMetrics();
                        float density = dm.density;
                        GradientDrawable bgDrawable = (GradientDrawable)
                            UiUtils.getDrawable(casa.getResources(), R.drawable.itembg).mutate();

                        bgDrawable.setCornerRadius(density * 9);
                        bgDrawable.setStroke(Math.round(dm.density), UiUtils.highlightColor);
                        bgDrawable.setColor(Color.WHITE);
                        this.segmentLayout.setBackground(bgDrawable);

                        selectedBackground = (GradientDrawable)
                            UiUtils.getDrawable(casa.getResources(), R.drawable.itembg).mutate();

                        selectedBackground.setCornerRadius(density * 8.5f);
                        selectedBackground.setStroke(0, 0);
                        selectedBackground.setColor(UiUtils.highlightColor);

                        // One button per array entry that is a JSON object; entries that are not
                        // objects are skipped. onClick derives the segment index as v.getId() - 1,
                        // which matches i when the button id is i + 1.
                        for (int i = 0; i < nsegs; i++) {
                            final JSONObject seg = this.segments.optJSONObject(i);

                            if (seg != null) {
                                final FrameLayout button =
                                    UiUtils.createTextButton(this.casa, R.string.btn_back, i+1, 0);

                                TextView tv = (TextView) button.getChildAt(0);

                                tv.setText(seg.optString("label"));
                                tv.setTextColor(Color.BLACK);

                                // The segment object becomes the tag: onClick reads its "value"
                                // from here, and its type tells segment clicks apart from other
                                // clicks.
                                button.setTag(seg);
                                button.setOnClickListener(this);

                                this.segmentLayout.addView(button);
                            }
                        }
                    }
                }
                else {
                    // Without segments the bar and both step buttons show. A click steps once, a
                    // long click starts auto-repeat, and the touch listener tracks whether the
                    // button is held.
                    this.levelBar.setVisibility(View.VISIBLE);
                    this.minusButton.setVisibility(View.VISIBLE);
                    this.plusButton.setVisibility(View.VISIBLE);
                    ImageView [] buttons = new ImageView[] {
                        this.minusButton, this.plusButton
                    };
                    for (ImageView im : buttons) {
                        im.setOnClickListener(this);
                        im.setOnLongClickListener(this);
                        im.setOnTouchListener(this.repeatTouchListener);
                    }

                    // Tapping the value opens the numeric entry dialog in onClick.
                    this.valueView.setVisibility(View.VISIBLE);
                    this.valueView.setOnClickListener(this);
                }
                this.levelLabel.setVisibility(View.VISIBLE);
                // Initial level: with a unit, the control's bits are read from the unit state and
                // normalized. With only a fixture, the fixture getter matching the ordinal is
                // used. With neither, the level is 0.
                if (unit == null) {
                    if (fixture != null) {
                        switch (this.controlType.ordinal()) {
                        case 1:
                        case 15:
                            this.level = this.fixture.getLevel();
                            break;

                        case 2: {
                            int [] kelvins = new int [2];
                            this.fixture.getKelvinRange(kelvins);
                            // Kelvin is normalized into the fixture's range: for 2700..6500 K, a
                            // fixture at 4600 K gives (4600 - 2700) / 3800 = 0.5.
                            this.level = ((float) this.fixture.getKelvin() - kelvins[0])/(kelvins[1] - kelvins[0]);
                        }
                            break;

                        case 10:
                            this.level = this.fixture.getVerticalLevel();
                            break;
                        case 11:
                            this.level = this.fixture.getBrightness();
                            break;
                        case 19:
                            this.level = this.fixture.getColorBalance();
                            break;
                        default:
                            this.level = 0.0f;
                            break;
                        }
                    }
                    else {
                        this.level = 0.0f;
                    }
                }
                else {
                    this.level = control.toNormalized(control.readBits(unit.getState()));
                }

                // For colour rows the level comes from the channel of the current colour or point
                // instead. These internal setters do not redraw; updateDisplay below does.
                if      (this.controlType == ControlType.FixtureControlTypeRGB) { setColorInternal(getCurrentColorInt(), null); }
                else if (this.controlType == ControlType.FixtureControlTypeXY ) { setXyInternal   (this.getCurrentPoint()); }

                // After layout, the label's start and the value's end are padded by half the thumb
                // width, so both texts line up with the ends of the thumb's travel.
                this.levelBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                               int oldBottom)
                    {
                        FixtureControlView.this.levelBar.removeOnLayoutChangeListener(this);
                        int widthh = FixtureControlView.this.thumb.getBounds().width() / 2;
                        FixtureControlView.this.levelLabel.setPaddingRelative(widthh, 0, 0, 0);
                        FixtureControlView.this.valueView.setPaddingRelative(0, 0, widthh, 0);
                    }
                });

                // selectSegment returns -1 when the units sit in no segment or in different
                // segments. The level then falls back to the control default within min..max:
                // default 50 with a range of 0..200 gives 0.25. A zero span gives 0.
                if (this.segments != null && selectSegment() < 0) {

                    float lv = control.defaultValue;
                    RangeParameter rp = (RangeParameter) control;
                    float span = rp.maxFloat - rp.minFloat;

                    setLevel((span != 0) ? UiUtils.clamp((lv - rp.minFloat) / span) : 0.0f);
                }

                // false draws without animation and without going through the animator.
                updateDisplay(false);

                // Centre-detent types get a round white pin with a black border, the same size as
                // the thumb. The bar is brought to the front after it so the thumb is drawn over
                // the pin.
                if (this.controlType == ControlType.FixtureControlTypeVertical ||
                        this.controlType == ControlType.FixtureControlTypeWhiteColorBalance) {
                    this.levelBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                                   int oldBottom)
                        {
                            if (v == FixtureControlView.this.levelBar) {
                                FixtureControlView.this.levelBar.removeOnLayoutChangeListener(this);

                                View pin = itemView.findViewById(R.id.center_pin);
                                int size = FixtureControlView.this.thumb.getBounds().width();
                                pin.getLayoutParams().height = size;
                                pin.getLayoutParams().width = size;
                                pin.setVisibility(View.VISIBLE);

                                GradientDrawable gd = new GradientDrawable();
                                gd.setShape(GradientDrawable.RECTANGLE);
                                gd.setColor(Color.WHITE);
                                gd.setCornerRadius(size/2.0f);
                                gd.setStroke(1, Color.BLACK);
                                pin.setBackground(gd);

                                FixtureControlView.this.levelBar.bringToFront();
                            }
                        }
                    });
                }

                // Attached after all setup, so setProgress calls made above never reach
                // onProgressChanged.
                this.levelBar.setOnSeekBarChangeListener(this);
            }
        }
        break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 14:
        case 17:
        // Indicator and button ordinals show the colour view in place of the switch, with black
        // text by default.
        case 18: {
            if (this.switchButton != null) {
                this.switchButton.setVisibility(View.GONE);
            }
            this.colorView.setVisibility(View.VISIBLE);
            if (this.colorText != null) {
                this.colorText.setTextColor(Color.BLACK);
            }

            onUnitUpdated(unit);

            // Buttons with no unit take their state from the fixture's first unit. They are drawn
            // as a pill, highlight-filled with white text, whose corner radius and side padding
            // are half the text view's minimum height.
            if (this.controlType == ControlType.FixtureControlTypeButton ||
                    this.controlType == ControlType.FixtureControlTypePushButton) {
                if (unit == null && fixture != null) {
                    List<Unit> units = fixture.getUnits();

                    if (units != null && !units.isEmpty()) {
                        onUnitUpdated(units.get(0));
                    }
                }
                this.activity.setVisibility(View.INVISIBLE);

                if (this.colorText != null) {
                    this.colorText.setTextColor(Color.WHITE);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setColor(UiUtils.highlightColor);
                    int radius = this.colorText.getMinHeight()/2;
                    Log2.debug("radius="+radius);
                    drawable.setCornerRadius(radius);
                    this.colorText.setBackground(drawable);
                    this.colorText.setPaddingRelative(radius, 0, radius, 0);
                }

                // A push button sends true on touch-down and false on release or cancel, to the
                // bound unit or to every unit of the fixture. Returning true consumes the events,
                // so no click follows. A plain button sends a single pulse from onClick instead.
                if (this.controlType == ControlType.FixtureControlTypePushButton) {
                    this.colorView.setOnTouchListener(new View.OnTouchListener() {
                        private void sendPressed(boolean on) {
                            Log2.debug("setting value "+on);
                            ArrayList<Unit> units = new ArrayList<>();
                            if (FixtureControlView.this.unit != null) {
                                units.add(FixtureControlView.this.unit);
                            }
                            else
                            if (FixtureControlView.this.fixture != null) {
                                units.addAll(FixtureControlView.this.fixture.getUnits());
                            }
                            for (Unit unit : units) {
                                unit.sendLevel(FixtureControlView.this.control.getGroup(), on);
                            }
                        }

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                sendPressed(true);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                sendPressed(false);
                                break;
                            default:
                                break;
                            }

                            return true;
                        }
                    });
                }
                else {
                    this.colorView.setOnClickListener(this);
                }
            }
            else {
                // The other indicator ordinals hide the activity view entirely.
                this.activity.setVisibility(View.GONE);
            }
        }
        break;

        // The switch is checked when the unit's bits are non-zero or the fixture level is above 0.
        // The change listener is attached after setChecked, so this initial state is not sent
        // back.
        case 16: {
            this.switchButton.setVisibility(View.VISIBLE);
            this.colorView.setVisibility(View.INVISIBLE);
            if (unit != null) {
                this.switchButton.setChecked(control.readBits(unit.getState()) > 0);
            }
            else
            if (fixture != null) {
                this.switchButton.setChecked(fixture.getLevel() > 0);
            }
            this.switchButton.setOnCheckedChangeListener(this);
            itemView.setOnClickListener(this);
            // The padding change assumes the row is a ViewGroup whose first child is a
            // RelativeLayout.
            RelativeLayout rl = (RelativeLayout) ((ViewGroup) itemView).getChildAt(0);

            // keep the horizontal padding, drop the vertical padding
            rl.setPaddingRelative(rl.getPaddingStart(),0,rl.getPaddingEnd(),0);
            break;
        }
        default:
            break;
        }
        // A row click on a sensor asks the gateway for a fresh reading in onClick.
        if (this.controlType == ControlType.FixtureControlTypeSensor) {
            itemView.setOnClickListener(this);
        }
        if (this.levelBar != null) {
            // Queued with zero delay, so LayoutRefreshTask runs on a later UI pass, after the
            // constructor has returned.
            UiUtils.runDelayed(this.casa, new LayoutRefreshTask(this), 0);
        }
    }

    /**
     * Moves the bar (animated when send is true) and rebuilds the value text for the ordinal, then
     * restyles the segment buttons. The default text is a percentage with one decimal, for example
     * level 0.375 gives "37.5 %".
     */
    public void updateDisplay(boolean send) {
        if (this.levelBar == null) {
            return;
        }

        updateProgress(send);
        this.levelBar.setProgress(Math.round(level * 1000));
        String tv = String.format(Locale.US, "%.1f %%", level * 100);

        switch (this.controlType.ordinal()) {
        case 10:
        case 19:
            if (controlType == ControlType.FixtureControlTypeVertical) {
                tv = String.format(Locale.US, "%.1f", level * 100);
            }
            else {
                // Shows both sides of the centre detent as percentages. With centerLevel ≈ 0.492,
                // level 0.75 gives b1 = round(100 × (1 - 0.258/0.508)) = 49 and b2 = 100, so "49%
                // / 100%". Level 0.25 gives "100% / 51%". Within 0.003 of centre both sides read
                // 100.
                int b1 = (level <= centerLevel + 0.003f)
                    ? 100
                    : Math.round(100*(1.0f - (level - centerLevel)/(1.0f - centerLevel)));
                int b2 = (level >= centerLevel - 0.003f)
                    ? 100
                    : Math.round((level)*100/centerLevel);
                tv = String.format(Locale.US, "%d%% / %d%%", b1, b2);
            }

            // Near the middle the bar is brought to the front so the thumb covers the centre pin.
            // Elsewhere the pin's container comes forward so the pin stays visible over the track.
            if (level > 0.45 && level < 0.55) {
                levelBar.bringToFront();
            }
            else {
                ((View) ((View) levelBar.getParent()).findViewById(R.id.center_pin).getParent()).bringToFront();
            }
            break;

        case 2: {
            TemperatureControl tc = (TemperatureControl) control;
            // Kelvin is shown to the nearest 50 K. In 2700..6500 K, level 0.3 gives 3840, and a
            // remainder of 40 rounds up to 3850; 3810 rounds down to 3800.
            int k = Math.round(tc.minKelvin + level * (tc.maxKelvin - tc.minKelvin));
            if ((k % 50) < 25) {
                k -= (k % 50);
            }
            else {
                k += (50 - (k % 50));
            }
            tv = String.format(Locale.US, "%d K", k);
        }
            break;

        case 4: {
            // The edited coordinate is shown with three decimals after rounding to thousandths.
            float k = this.channel == 0 ? xy.x : xy.y;
            Log2.debug("value="+k);
            tv = String.format(Locale.US, "%.3f", Math.round(k * 1000)/1000.0f);
        }
        break;

        // The saturation channel shows the colour's saturation. The hue channel shows the colour's
        // hue, but falls back to 360 × level when saturation is 0 (grey has no hue) or the level
        // is at the top (hue 360 would wrap to 0). The result is capped at 359.
        case 3: {
            int c = colorValue;
            float [] hsv = new float[3];
            Color.colorToHSV(c, hsv);
            if (channel == 1) {
                tv = String.format(Locale.US, "%.1f %%", hsv[1] * 100);
            }
            else {
                tv = String.format(Locale.US, "%d", Math.min(Math.round((hsv[1] > 0 && level < 0.999)
                                ? hsv[0]
                                : 360*level
                            ),
                            359
                        )
                    );
            }
        }
            break;

        // Maps the level back into min..max before formatting: min 10, max 30 and level 0.5 give
        // formatValue(20) followed by the unit.
        case 15: {
            RangeParameter rp = (RangeParameter) control;
            tv = String.format(Locale.US, "%s %s",
                    formatValue((rp.maxFloat - rp.minFloat) * level + rp.minFloat), rp.getUnit());
            break;
        }
        default:
            break;
        }
        this.valueView.setText(tv);

        // Only the button at selectedSegment gets the filled background and white text; -1 leaves
        // every button plain.
        if (this.segmentLayout != null) {
            int selected = this.selectedSegment;
            int nchilds = this.segmentLayout.getChildCount();

            for (int ind = 0; ind < nchilds; ind++) {
                FrameLayout button = (FrameLayout) this.segmentLayout.getChildAt(ind);

                button.setBackground((selected == ind) ? this.selectedBackground : null);
                ((TextView) button.getChildAt(0)).setTextColor(
                    (selected == ind) ? Color.WHITE : Color.BLACK
                );
            }
        }
    }

    /**
     * Reacts only to itself. On selection, and only when canApplyLevel allows, a FocusResetTask is
     * scheduled 1.5 s later. The parent is told with the inverted flag, so it receives false.
     */
    @Override
    public void onChildChanged(ChildControl control, boolean selected) {
        if (control == this) {
            this.selected = selected;
            if (selected) {
                if (canApplyLevel()) {
                    UiUtils.runDelayed(this.casa, new FocusResetTask(this), 1500);
                }
                if (this.parentControl != null) {
                    this.parentControl.onChildChanged(control, !selected);
                }
            }
        }
    }

    /**
     * Turns a value in display units into a level through (value - offset) / range. For kelvin,
     * 4600 in a range of 2700..6500 gives 0.5. The default percentage gives 40 → 0.4. The level is
     * then clamped by setLevel and sent.
     */
    public void setLevelFromPixel(float pixel) {
        float range = 100;
        float offset = 0;
        switch (controlType.ordinal()) {
        case 2:
            if (unit != null) {
                TemperatureControl tc = (TemperatureControl) control;
                offset = tc.minKelvin;
                range = tc.maxKelvin - offset;
            }
            else
            if (fixture != null) {
                int [] kelvins = new int [2];
                if (fixture.getKelvinRange(kelvins)) {
                    offset = kelvins[0];
                    range = kelvins[1] - offset;
                }
            }
            break;
        case 3:
            if (channel != 1) {
                range = 360;
            }
            break;
        case 4:
            range = 1;
            break;
        case 15: {
            RangeParameter rp = (RangeParameter) control;
            offset = rp.minFloat;
            range = rp.maxFloat - offset;
        }
            break;
        default:
            break;
        }
        float level;
        // For centre-detent control the value is a percentage of one side, with the side chosen by
        // where the level sits now. Above centre 0.492, fraction 0.5 gives 1 - 0.508 × 0.5 ≈
        // 0.746, which is snapped to step 47 of 63.
        if (controlType == ControlType.FixtureControlTypeWhiteColorBalance) {
            float fraction = UiUtils.clamp(pixel/range);
            level = snapToCenter((this.level > centerLevel - 0.003f)
                ? 1.0f - (1.0f - centerLevel) * fraction
                : fraction * centerLevel);
        }
        else {
            level = (pixel - offset)/range;
        }
        setLevel(level);
        applyLevel();
    }

    /**
     * Parent controls check this through canApplyLevel before animating or sending.
     */
    @Override
    public boolean isBusy() {
        return tracking;
    }

    /**
     * False while this slider is dragged or while a parent reports busy; with no parent only the
     * own drag counts.
     */
    public boolean canApplyLevel() {
        return (!tracking && (this.parentControl == null || !this.parentControl.isBusy()));
    }

    /**
     * Sends the current level. Slider rows first mark themselves selected through onChildChanged,
     * which blocks echoed state updates. Colour rows push the colour or point and pass both
     * components to the parent, with hue as a fraction: hue 180 gives 0.5. Other rows write the
     * state of a single unit, or call the fixture setter matching the ordinal.
     */
    public void applyLevel() {
        if (this.segments == null) {
            onChildChanged(this, true);
        }
        if      (this.controlType == ControlType.FixtureControlTypeRGB) {
            int color = this.colorValue;

            UiUtils.applyColor(color, (unit == null) ? fixture : unit);

            float [] hs = getHsvValues();
            this.parentControl.propagateValues(this, new float [] {(hs[0]/360.0f), hs[1]});
        }
        else
        if (this.controlType == ControlType.FixtureControlTypeXY) {
            Fixture2 fx = (unit == null) ? fixture : unit;

            if (fx != null) {
                fx.setXY(xy.x, xy.y);
                this.parentControl.propagateValues(this, new float [] {xy.x, xy.y});
            }
        }
        else
        if (unit != null) {
            ControlGroup group = unit.getState();

            if (group != null) {
                // The state group is copied, so the unit's current state is not changed before
                // applyState receives the new group.
                group = group.copy();
            }

            int v = control.toRaw(this.level);

            control.writeValue(v, group);
            // Checks the control's own type, not the effective one. For colour temperature, the
            // colour source is zeroed in the same group so both writes go out in one applyState.
            if (this.control.getControlType() == ControlType.FixtureControlTypeColorTemperature) {
                if (this.colorControl != null) {
                    this.colorControl.writeValue(0, group);
                }
            }
            unit.applyState(group, null);
        }
        else
        if (fixture != null) {
            switch (this.controlType.ordinal()) {
            case 1:
            case 15:
                fixture.setLevel(this.level);
                break;
            case 2: {
                int [] kelvins = new int [2];
                fixture.getKelvinRange(kelvins);
                // Reverse of the constructor's mapping: level 0.5 in 2700..6500 K gives 4600 K.
                fixture.setKelvin(Math.round(this.level * (kelvins[1] - kelvins[0]) + (float) kelvins[0]));
            }
                break;
            case 10:
                fixture.setVerticalLevel(this.level);
                break;
            case 11:
                fixture.setBrightness(this.level);
                break;
            case 19:
                fixture.setColorBalance(this.snapToCenter(this.level));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Dispatches on which view was clicked, in this order: segment buttons by JSONObject tag, the
     * row by its tag, the pulse button, the step buttons, the value view, then the labels.
     */
    @SuppressLint("ResourceType")
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof JSONObject) {
            // optInt gives 0 when "value" is missing, so such a segment sends raw value 0.
            this.selectedSegment = v.getId() - 1;

            long value = ((JSONObject) v.getTag()).optInt("value");

            setLevel(control.toNormalized(value));
            applyLevel();
        }
        else
        if (v.getTag() == this) {
            // A sensor row requests a new reading. An on/off row flips the switch, which sends
            // through onCheckedChanged.
            if (controlType == ControlType.FixtureControlTypeSensor) {
                unit.session.gatewayLink.readSensor((SensorParameter) this.control, unit);
            }
            if (this.controlType == ControlType.FixtureControlTypeOnOff) {
                this.switchButton.setChecked(!this.switchButton.isChecked());
            }
        }
        else
        if (this.controlType == ControlType.FixtureControlTypeButton && v == this.colorView) {
            Log2.debug("activate pulse");
            ArrayList<Unit> units = new ArrayList<>();

            if (unit != null) {
                units.add(unit);
            }
            else
            if (fixture != null) {
                units.addAll(fixture.getUnits());
            }
            for (Unit unit : units) {
                unit.sendLevel(control.getGroup(), true);
            }
        }
        else
        if (v == minusButton) {
            // One step of the range; see quantize for colour temperature.
            stepDown(1.0f);
        }
        else
        if (v == this.plusButton) {
            stepUp(1.0f);
        }
        else
        if (v == this.valueView) {
            // Opens a number dialog prefilled with the numeric start of the shown text: "37.5 %"
            // gives "37.5" and "3850 K" gives "3850". For centre-detent control it instead shows
            // the active side's percentage, for example level 0.75 gives 49.
            View view = this.casa.getLayoutInflater().inflate(R.layout.dialog_enter, null);
            EditText edit = view.findViewById(R.id.enter_number);
            String s = this.valueView.getText().toString();
            if (s != null) {
                if (this.controlType == ControlType.FixtureControlTypeWhiteColorBalance) {
                    float lv = (this.level >= centerLevel)
                        ? (1.0f - level)/(1.0f - centerLevel)
                        : level/centerLevel;

                    s = String.format(Locale.US, "%d", Math.round(lv * 100));
                }
                else {
                    s = s.split("[^0-9.]")[0];
                }
            }
            edit.setText(s);
            edit.setSelection(edit.getText().length());
            UiUtils.showKeyboard(this.casa, edit);
            TextView hint = view.findViewById(R.id.enter_unit);
            // Unit hint by ordinal: K, %, nothing for XY and ordinal 10, or the control's unit for
            // ordinal 15. It is null when the value view is hidden.
            int ordinal = this.controlType.ordinal();
            s = (this.valueView.getVisibility() == View.VISIBLE)
                ? (ordinal == 2)
                    ? "K"
                    : (ordinal == 3)
                    ? ((this.channel == 1)
                        ? "%"
                        : "")
                    : (ordinal == 4 || ordinal == 10)
                    ? ""
                    : (ordinal == 15)
                    ? control.getUnit()
                    : "%"
                : null;
            hint.setText(s);
            // Allowed range shown as the dialog message; other ordinals leave it null.
            String range = null;
            if (this.valueView.getVisibility() == View.VISIBLE) {
                switch (ordinal) {
                case 2: {
                    TemperatureControl tc = (TemperatureControl) control;
                    range = String.format(Locale.US, "%dK ... %dK", tc.minKelvin, tc.maxKelvin);
                }
                    break;
                case 3:
                    range = (this.channel == 1)
                        ? "0% ... 100%"
                        : "0 ... 359";
                    break;
                case 4:
                    range = "0.0 ... 1.0";
                    break;
                case 15: {
                    RangeParameter rp = (RangeParameter) control;
                    range = String.format(Locale.US, "%s%s ... %s%s",
                            formatValue(rp.minFloat), rp.getUnit(),
                            formatValue(rp.maxFloat), rp.getUnit());
                }
                    break;
                default:
                    break;
                }
            }
            // ValueEntryHandler receives the edit field and handles the OK button.
            AlertDialog.Builder d = UiUtils.
                createDialogBuilder(this.casa, -1, this.levelLabel.getText().toString(),
			        -1,
			        range,
			        R.string.btn_ok,
			        new ValueEntryHandler(this, edit),
			        R.string.btn_cancel,
			        null);

            d.setView(view);
            UiUtils.showDialog(this.casa, "EnterValue", d, true);
        }
        else
        if (v == this.label || v == this.levelLabel) {
            final TextView label = (TextView) v;
            app.core.model.Unit network = (this.unit != null) ? this.unit.session : null;
            List<Unit> units = (this.fixture != null)
                ? this.fixture.getUnits()
                : null;
            if (network == null && units != null && !units.isEmpty()) {
                network = units.get(0).session;
            }
            if (network == null || !network.isManager()) {
                return;
            }
            View view = this.casa.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
            String st = (units != null && units.size() > 1)
                ? UiUtils.formatString(this.casa, R.string.control_enterNameMessage, units.size())
                : null;
            EditText edit = view.findViewById(R.id.scene_name);
            edit.setText(label.getText());
            edit.setSelection(edit.getText().length());
            UiUtils.showKeyboard(this.casa, edit);
            EditText alias = view.findViewById(R.id.button_name);

            // Button types show a second field prefilled with the button name, read through
            // this.unit.
            if (this.control.getControlType() == ControlType.FixtureControlTypePushButton ||
                    this.control.getControlType() == ControlType.FixtureControlTypeButton) {
                alias.setText(this.unit.labelOr(control, 256, new Unit.NameRef(control)));
                alias.setSelection(alias.getText().length());
                UiUtils.showKeyboard (casa, alias);
                alias.setVisibility(View.VISIBLE);
            }

            AlertDialog.Builder d = UiUtils.
                createDialogBuilder(this.casa, R.string.control_enterName, null,
            		-1, st,
                    R.string.btn_ok,
                    new NameEntryHandler(this, edit, alias, units, label),
                    R.string.btn_cancel,
                    null);

            d.setView(view);
            UiUtils.showDialog(this.casa, "EnterValue", d, true);
        }
    }

    /**
     * Applies a state change from any unit. Unit-bound rows react only to their own unit, except
     * sensor rows, which re-read the bound unit on any change. Fixture rows react to the fixture
     * itself or to one of its units. Level ordinals set lv and fall through to setLevel; other
     * ordinals update their text or switch and return.
     */
    @Override
    public void onUnitStateChanged(Unit unit) {
        if (unit == null || selected) {
            return;
        }

        float lv = -1;

        if (this.unit != null) {
            switch (this.controlType.ordinal()) {
            // Sensor text. NaN shows "-". Integer sensors follow the unit string as a format: a
            // leading '|' lists bit names, '%' scales to a percentage, and named formats render
            // hex, bits, bytes or times. Non-integer values use the sensor's formatter.
            case 14: {
                double value = this.unit.getParameterDouble(control.getSelector());
                TextView tv = this.colorText;
                SensorParameter sp = (SensorParameter) control;
                String newText;

                if (Double.isNaN(value)) {
                    newText = "-";
                }
                else {
                    int bits = sp.bitLength;
                    String format = sp.getUnit();
                    if (sp.valueType == SensorValueType.SensorValueTypeInteger) {
                        long raw = (long) value;
                        // The names come after the '|', translated first when they start with
                        // "$|". With names x|y|z and raw 5 (bits 0 and 2 set) the text is "x, y".
                        // Names that translate to empty are skipped, and at most bitLength bits
                        // are checked.
                        if (format != null && !format.isEmpty() && format.charAt(0) == '|') {
                            String spec = format.substring(1);
                            String[] names = (spec.startsWith("$|") ? sp.getTranslations().translate(spec) : spec).split("\\|");
                            if (names.length > 1 && !names[0].equals("$")) {
                                // list the names of all set bits
                                StringBuilder builder = new StringBuilder(20);
                                for (int i = 0; i < bits && i < names.length; i++) {
                                    if ((1L << i & raw) != 0L) {
                                        String name = sp.getTranslations().translate(names[i]);
                                        if (!name.isEmpty()) {
                                            if (builder.length() > 0) {
                                                builder.append(", ");
                                            }
                                            builder.append(name);
                                        }
                                    }
                                }
                                tv.setText(builder.toString());
                                return;
                            }
                        }
                        // Scales the raw value into minValue..maxValue as a percentage: 127 in
                        // 0..254 gives 50.0%. One decimal is used unless parseFormat changes
                        // decimals[0].
                        if (format != null && format.startsWith("%")) {
                            int span = sp.maxValue - sp.minValue;
                            if (span > 0) {
                                value = (value - sp.minValue) / span * 100.0;
                            }
                            int [] decimals = {1};
                            FixtureControl.parseFormat(sp.getFormat(), decimals, null);
                            newText = String.format(Locale.US, "%." + decimals[0] + "f%%", value);
                        }
                        else {
                            // nbytes rounds the bit length up to whole bytes, so 12 bits gives 2
                            // bytes and hex pads to 4 digits: raw 0x1A shows as "0x001A".
                            int nbytes = (bits + 7) / 8;
                            if ("hex".equals(format)) {
                                newText = String.format(Locale.US, "0x%0" + (nbytes << 1) + "X", raw);
                            }
                            else
                            if ("bits".equals(format)) {
                                int max = sp.maxValue;
                                // The digit count comes from maxValue: floor(log2(max)) + 1, so
                                // 255 gives 8 bits. A max below 1 gives 1 bit.
                                int nbits = (max < 1 ? 0 : (int) Math.floor(Math.log(max) / Math.log(2.0))) + 1;
                                newText = String.format(Locale.US, "b`%s", UiUtils.formatBits(raw, nbits, true, ':'));
                            }
                            else
                            if ("bytes".equals(format)) {
                                // Bytes are listed least significant first: raw 0x0102 with 2
                                // bytes gives "02:01".
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < nbytes; i++) {
                                    if (i > 0) {
                                        builder.append(':');
                                    }
                                    builder.append(String.format(Locale.US, "%02X", 0xffL & raw));
                                    raw >>= 8;
                                }
                                newText = builder.toString();
                            }
                            else
                            if ("min".equals(format) || "hhhh:min".equals(format)) {
                                // The raw value is minutes: 125 gives "2:05".
                                newText = String.format(Locale.US, "%d:%02d", (int) (raw / 60L), (int) (raw % 60L));
                            }
                            else
                            if (format != null && format.startsWith("hh")) {
                                // The raw value is seconds: 3725 gives "1" for hhhh, "1:02:05" for
                                // hhhh:mm:ss, "1:02" for hhhh:mm and "1.03" for hhhh.zz.
                                int seconds = (int) raw;
                                int hours = seconds / 3600;
                                if ("hhhh".equals(format)) {
                                    newText = String.format(Locale.US, "%d", hours);
                                }
                                else
                                if ("hhhh:mm:ss".equals(format) || "hhmmss".equals(format)) {
                                    newText = String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
                                }
                                else
                                if ("hhhh:mm".equals(format)) {
                                    newText = String.format(Locale.US, "%d:%02d", hours, seconds / 60 % 60);
                                }
                                else
                                if ("hhhh.zz".equals(format)) {
                                    newText = String.format(Locale.US, "%.2f", seconds / 3600.0f);
                                }
                                else {
                                    newText = sp.format(value, 0, format);
                                }
                            }
                            else {
                                newText = sp.format(value, 0, format);
                            }
                        }
                    }
                    else {
                        double steps = sp.getSteps();
                        double max = sp.maxValue;
                        // Decimals come from log10(|steps / max|), truncated and never negative:
                        // steps 1000 over max 10 gives 2 decimals.
                        newText = sp.format(value, (int) Math.max(0.0, Math.log10(Math.abs(steps / max))), format);
                    }
                }

                tv.setText(newText);
                return;
            }

            case 1:
            case 2:
            case 10:
            case 11:
            case 15:
            case 19:
                // Segmented rows re-evaluate their segment from all units. Otherwise the change is
                // ignored if it comes from another unit or the user is dragging or holding a
                // button.
                if (segments != null) {
                    selectSegment();
                    return;
                }
                if (unit != this.unit || tracking || pressed) {
                    return;
                }
                long rawValue = this.control.readBits(unit.getState());

                lv = this.control.toNormalized(rawValue);
                break;

            case 16:
                if (unit == this.unit) {
                    // The listener is detached while the switch is set, so the device state does
                    // not come back as a user toggle.
                    this.switchButton.setOnCheckedChangeListener(null);
                    this.switchButton.setChecked(this.control.readBits(this.unit.getState()) > 0);
                    this.switchButton.setOnCheckedChangeListener(this);
                }
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                if (unit == this.unit) {
                    int oh = (int) control.readBits(this.unit.getState());

                    if (this.controlType == ControlType.FixtureControlTypeBallastFailureIndicator) {
                        // Failure ordinals 1 to 3 map to messages; any other ordinal shows the OK
                        // text. Newlines are turned into spaces for the single-line view.
                        int code = ((BallastParameter)control).getFailure(this.unit.getState()).ordinal();
                        int id = R.string.btn_ok;

                        switch (code) {
                        case 1:
                            id = R.string.lamps_currentLimit;
                            break;
                        case 2:
                            id = R.string.lamps_shortCircuit;
                            break;
                        case 3:
                            id = R.string.lamps_openCircuit;
                            break;
                        }
                        String s = UiUtils.getString(casa, id).replace('\n', ' ');
                        this.colorText.setText(s);
                    }
                    else
                    if (this.controlType == ControlType.FixtureControlTypeOverheatIndicator) {
                        // Overheat shows yes or no; other ordinals in this group show the raw
                        // number with the control's unit.
                        this.colorText.setText(oh != 0 ? R.string.btn_yes : R.string.btn_no);
                    }
                    else {
                        this.colorText.setText(String.format(Locale.US, "%d %s", oh, control.getUnit()));
                    }
                }
                return;
            case 17:
            case 18:
                // The text shows the control's name, and the activity view is visible while the
                // bits are non-zero.
                if (unit == this.unit) {
                    if (this.colorText != null) {
                        colorText.setText(this.unit.labelOr(this.control, 256, new Unit.NameRef(this.control)));
                    }

                    long value = this.control.readBits(this.unit.getState());

                    if (value > 0) {
                        this.activity.setVisibility(View.VISIBLE);
                    }
                    else {
                        this.activity.setVisibility(View.INVISIBLE);
                    }
                }
                return;
            default:
                return;
            }
            setLevel(lv);
        }
        else {
            // Ignores units that are neither the fixture nor among its units.
            if (fixture == null || (fixture != unit && !fixture.getUnits().contains(unit))) {
                return;
            }
            switch (this.controlType.ordinal()) {
            case 1:
            case 15:
                if (segments == null) {
                    lv = this.fixture.getLevel();
                }
                else {
                    selectSegment();
                }
                break;

            case 2: {
                int [] kelvins = new int [2];
                this.fixture.getKelvinRange(kelvins);
                lv = ((float) this.fixture.getKelvin() - kelvins[0])/(kelvins[1] - kelvins[0]);
            }
            break;

            case 10:
                lv = this.fixture.getVerticalLevel();
                break;

            case 11:
                lv = this.fixture.getBrightness();
                break;

            case 19:
                lv = this.fixture.getColorBalance();
                break;

            case 17:
            case 18:
                if (this.colorText != null) {
                    colorText.setText(
                        Unit.commonLabel(this.control, fixture.getUnits(), 0x100,
                                (this.control != null) ? this.control.getAlias() : "")
                    );
                }
                // Fixture rows show activity once the fixture level is above half.
                if (this.fixture.getLevel() > 0.5f) {
                    this.activity.setVisibility(View.VISIBLE);
                }
                else {
                    this.activity.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                break;
            }
            // -1 means no level was read, as for segmented rows, name rows or unhandled ordinals.
            // The level is also left alone while the user interacts.
            if (lv == -1 || tracking || pressed) {
                return;
            }
            setLevel(lv);
        }
    }

    @Override
    public void stopChildren() {
        // Unsubscribes this view from domain notifications.
        this.casa.domain.removeListener(this);
    }

    @Override
    public void setParent(ChildControl control) {
        this.parentControl = control;
    }

    /**
     * Only colour rows react. A wheel sends the full colour or point, which replaces this
     * channel's state and level. A sibling slider sends both components, and only the one this
     * channel does not edit is copied. Hue is capped below 360, because 360 and 0 give the same
     * colour.
     */
    @Override
    public void propagateValues(ChildControl control, float[] hsValues) {
        if (this.controlType == ControlType.FixtureControlTypeRGB ||
            this.controlType == ControlType.FixtureControlTypeXY) {
            if (this.controlType == ControlType.FixtureControlTypeRGB) {
                float [] osHsv = new float [] {
                        Math.min(hsValues[0] * 360, 359.7647f),
                    hsValues[1], 1
                };
                int valForBitmap = Color.HSVToColor(osHsv);

                if (control instanceof ColorWheelController) {
                    setColorInternal(valForBitmap, osHsv);
                }
                else {
                    setColorComponents(hsValues);
                }
            }
            else {
                if (control instanceof ColorWheelController) {
                    PointF point = new PointF(hsValues[0], hsValues[1]);

                    setXyInternal(point);
                }
                else {
                    setColorComponents(hsValues);
                }
            }
            updateDisplay(canApplyLevel());
        }
    }

    /**
     * Reloads the colour or point when the changed scene is this fixture, unless the user is
     * interacting.
     */
    @Override
    public void onSceneChanged(Scene child) {
        if (this.fixture != null && this.fixture == child && !tracking && !pressed &&
            (this.controlType == ControlType.FixtureControlTypeRGB ||
             this.controlType == ControlType.FixtureControlTypeXY)) {
            if (this.controlType == ControlType.FixtureControlTypeRGB) {
                setColorInternal(getCurrentColorInt(), null);
            }
            else {
                setXyInternal(this.getCurrentPoint());
            }
            updateDisplay(canApplyLevel());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The thumb is hidden during the drag unless the bar sits at either end; onProgressChanged
        // shows it again on the second move.
        int lvl = seekBar.getProgress();

        if (lvl > 0 && lvl < seekBar.getMax()) {
            seekBar.getThumb().setAlpha(0);
        }
        this.pendingLevel = -1;
        this.tracking = true;
    }

    /**
     * A pendingLevel of 0 or more means exactly one progress change, which is a tap. The bar jumps
     * back to the old level without animation, then animates to the tapped level. After the drag,
     * layout is refreshed and the level is sent.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.pendingLevel >= 0) {
            float oldLevel = this.level;

            this.level = this.pendingLevel;
            updateProgress(false);
            this.level = oldLevel;
            updateProgress(true);
            this.pendingLevel = -1;
        }

        this.tracking = false;
        if (this.levelBar != null) {
            UiUtils.runDelayed(casa, new LayoutRefreshTask(this), 0);
        }
        applyLevel();
    }

    /**
     * Writes raw 1 or 0 into a copy of the unit state, or sets the fixture level to full or zero.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (unit != null) {
            ControlGroup group = unit.getState();
            if (group != null) {
                group = group.copy();
            }
            control.writeValue(control.toRaw(isChecked ? 1 : 0), group);
            unit.applyState(group, null);
        }
        else
        if (fixture != null) {
            fixture.setLevel(isChecked ? 1.0f : 0.0f);
        }
    }

    /**
     * Rounds to the nearest of the range's steps, then pulls values within 0.003 onto the centre.
     * With range 63, 0.49 gives step 31, which is centerLevel exactly; 0.5 gives step 32 ≈ 0.508
     * and stays there.
     */
    public final float snapToCenter(float lv) {
        float target = Math.round((lv * getLevelRange())) / getLevelRange();

        return (Math.abs(this.centerLevel - target) < 0.003f)
            ? this.centerLevel
            : target;
    }

    public interface ValueFormat {
    }

    /**
     * With a formatter set, the value is taken as minutes and shown as hours and minutes, so 125
     * gives "2:05". Otherwise valueFormat is used.
     */
    public final String formatValue(float value) {
        if (this.formatter != null) {
            int minutes = Math.round(value);
            return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
        }
        return String.format(Locale.US, this.valueFormat, value);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true stops the click that would otherwise follow, so a long press does not add
        // an extra step.
        if (this.pressed && (v == minusButton || v == plusButton)) {
            this.startRepeat(v, 1);
            return true;
        }
        return false;
    }

    /**
     * Finds the segment whose min..max holds the raw value of every unit, or -1 when the units
     * differ or none matches. For example, with segments 0..10 and 11..20, values 5 and 7 give 0,
     * and 5 and 15 give -1. The level is set from the last unit's value, or from the control
     * default when there are no units.
     */
    public final int selectSegment() {
        if (this.segments == null) {
            return -1;
        }

        Fixture2 unit = (this.unit != null)
            ? this.unit
            : this.fixture;

        if (unit == null) {
            return -1;
        }

        long value = control.defaultValue;

        int result = Integer.MIN_VALUE;
        for (Unit u : unit.getUnits()) {
            value = control.readBits(u.getState());
            int ind = -1;

            if (this.segments != null) {
                int len = this.segments.length();
                for (int i = 0; i < len; i++) {
                    JSONObject seg = this.segments.optJSONObject(i);

                    if (seg != null &&
                            value >= seg.optInt("min") &&
                            value <= seg.optInt("max")) {
                        ind = i;
                        Log2.debug("segment of value:" + value + " = " + ind);
                        break;
                    }
                }
                if (ind == -1) {
                    Log2.debug("deselect for value:" + value);
                }
            }
            if (result == Integer.MIN_VALUE || ind == result) {
                result = ind;
                continue;
            }
            // the units are in different segments
            result = -1;
            break;
        }

        this.selectedSegment = (result < 0)
            ? -1
            : result;
        this.setLevel(control.toNormalized(value));

        return this.selectedSegment;
    }

    /**
     * Turns a step count into slider steps. Colour temperature steps by 50 K: with 100 steps over
     * 3800 K, one 50 K step is 100 / 76 ≈ 1.3, which rounds to 1. Every other type rounds the
     * count itself.
     */
    public final int quantize(float level) {
        if (this.controlType == ControlType.FixtureControlTypeColorTemperature) {
            int div = 0;

            if (unit != null) {
                TemperatureControl tc = (TemperatureControl) control;

                div = (tc.maxKelvin - tc.minKelvin);
            }
            else
            if (this.fixture != null) {
                int [] kelvins = new int[2];
                if (this.fixture.getKelvinRange(kelvins)) {
                    div = (kelvins[1] - kelvins[0]);
                }
            }
            if (div > 0) {
                return Math.round(getLevelRange() * level/(div/50.0f));
            }
        }
        return Math.round(level);
    }

    /**
     * Steps up from the nearest step: range 100 at level 0.374 gives step 37, then 38, so 0.38.
     * The result is clamped by setLevel and sent at once.
     */
    public final void stepUp(float level) {
        float llevel = getLevelRange();
        int delta = this.quantize(level);

        setLevel((Math.round(this.level * llevel) + delta)/llevel);
        applyLevel();
    }

    /**
     * Mirror of stepUp: range 100 at level 0.374 goes to step 36, so 0.36.
     */
    public final void stepDown(float level) {
        float llevel = getLevelRange();
        int delta = this.quantize(level);

        setLevel((Math.round(this.level * llevel) - delta)/llevel);
        applyLevel();
    }

    /**
     * Auto-repeat for a held step button. When the button is released, the last level is sent and
     * the repeat ends. Otherwise it steps and reposts after 400 ms, and each round grows the step
     * by 1.4, capped at a twelfth of the range. With range 100 the rounded steps go 1, 1, 2, 3, 4,
     * 5, 8, 8.
     */
    public void startRepeat(final View v, final float level) {
        final boolean again = this.pressed;

        this.tracking = false;
        if (!again) {
            applyLevel();
            return;
        }

        if (v == this.minusButton) {
            stepDown(level);
        }
        else
        if (v == this.plusButton) {
            stepUp(level);
        }
        app.core.model.Unit.handler.postDelayed(new Runnable() {
	        private boolean onUiThread = false;

            @Override
            public void run() {
                // The handler may not run on the UI thread, so the first run hands itself to
                // runOnUiThread, and the second run starts the next round there.
                if (this.onUiThread) {
                    startRepeat(v, Math.min(level * 1.4f,
                                FixtureControlView.this.getLevelRange()/12.0f));
                }
                else {
                    this.onUiThread = true;
                    FixtureControlView.this.casa.runOnUiThread(this);
                }
            }
        }, (again ? 400 : 0));
    }

    /**
     * The colour comes from the unit or the fixture as a packed int; 0 when there is neither.
     */
    public final int getCurrentColorInt() {
        int value = 0;
        if (this.unit != null) {
            value = this.unit.getCurrentLevel();
        }
        else
        if (this.fixture != null) {
            value = fixture.getCurrentLevel();
        }
        return value;
    }

    /**
     * May return null; setXyInternal treats null as the point (0, 0).
     */
    public final PointF getCurrentPoint() {
        return this.unit != null
            ? this.unit.getCenter()
            : ((this.fixture != null) ? fixture.getCenter() : null);
    }

    /**
     * Clamps to 0..1 and does nothing when the level is unchanged. For RGB rows the colour is
     * rebuilt with this channel's new component; for XY rows the coordinate is stored. The redraw
     * animates only when canApplyLevel allows.
     */
    public void setLevel(float level) {
        level = UiUtils.clamp(level);

        if (Math.abs(this.level - level) > 0) {
            this.level = level;

            if (this.controlType == ControlType.FixtureControlTypeRGB) {
                Integer oldColor = colorValue;
                int color = Color.HSVToColor(getHsvValues());

                if (oldColor == null || oldColor != color) {
                    colorValue = color;
                }
            }
            else
            if (this.controlType == ControlType.FixtureControlTypeXY) {
                if (channel == 0) {
                    xy.x = level;
                }
                else {
                    xy.y = level;
                }
            }
            updateDisplay(canApplyLevel());
        }
    }

    /**
     * Hue comes from the level on the hue channel, for example 0.5 gives 180, capped at 359.99 so
     * level 1 does not wrap to red. Saturation comes from the level on channel 1; the other
     * entries come from hsv.
     */
    public final float [] getHsvValues() {
        return new float[] {
            channel == 1
                ? hsv[0]
                : Math.min(level * 360, 359.99f),
            channel == 1 ? Math.max(0, level) : hsv[1], hsv[2]
        };
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float lv = seekBar.getProgress()/1000.0f;

        // Only drags count, not changes set in code. The first move records the prior level and
        // updates only locally. Later moves mark the drag with -2, show the thumb and send each
        // level at once.
        if (this.tracking && !this.pressed) {
            if (this.pendingLevel == -1) {
                this.pendingLevel = level;
                setLevel(lv);
            }
            else {
                seekBar.getThumb().setAlpha(255);
                this.pendingLevel = -2;
                setLevel(lv);
                applyLevel();
            }
        }
    }

    public final void setColorComponents(float [] values) {
        if (this.controlType == ControlType.FixtureControlTypeRGB) {
            // Fills the entry this channel does not edit. A saturation row takes hue as values[0]
            // × 360, capped below 360; a hue row takes saturation from values[1].
            int ind = (channel == 1) ? 0 : 1;

            hsv[ind] = channel == 1 ? values[0] * 360 : values[1];
            hsv[ind] = channel == 1 ? Math.min(hsv[ind], 359.7647f) : hsv[ind];
        }
        else {
            if (channel == 0) {
                xy.y = values[1];
            }
            else {
                xy.x = values[0];
            }
        }
    }

    /**
     * Skips when the colour is unchanged. Otherwise hsv is filled from the colour or from the
     * given values, and the level is set from this channel: hue 90 gives 0.25. Pure grey or black
     * gets hue 180. The view is not redrawn here.
     */
    public final void setColorInternal(int color, float [] osHsValues) {
        if (this.colorValue == null || this.colorValue != color) {
            if (osHsValues == null) {
                Color.colorToHSV(color, hsv);
            }
            else {
                System.arraycopy(osHsValues, 0, hsv, 0, hsv.length);
            }
            if (this.hsv[0] == 0 && this.hsv[1] == 0) {
                this.hsv[0] = 180;
            }
            colorValue = color;
            this.level = UiUtils.clamp((channel == 1) ? this.hsv[1] : (this.hsv[0]/360));
        }
    }

    /**
     * Copies the point, or (0, 0) for null, and takes this channel's coordinate as the level
     * without redrawing.
     */
    public final void setXyInternal(PointF pt) {
        if (!this.xy.equals(pt)) {
            if (pt != null) {
                xy.set(pt);
            }
            else {
                xy.set(0, 0);
            }
            this.level = UiUtils.clamp((channel == 0) ? xy.x : xy.y);
        }
    }

    @Override
    public String toString() {
        return "FixtureControlView: type="+this.controlType+" m_ind="+channel+": ";
    }

    /**
     * Skips when the bar already shows the level; otherwise it jumps there or animates over 300
     * ms.
     */
    public final void updateProgress(boolean animate) {
        int lv = Math.round(level * 1000);

        if (this.levelBar.getProgress() != lv) {
            if (animate) {
                animator.setIntValues(lv);
                animator.setDuration(300);
                animator.start();
            }
            else {
                this.levelBar.setProgress(lv);
            }
        }
    }

    /**
     * Number of discrete steps across the range, used for stepping, snapping, quantize and
     * centerLevel. A slider without steps uses sliderScale × span, for example 0..5 gives 50. A
     * dimmer with no unit uses 255, and anything bound to neither a unit nor a fixture uses 100.
     */
    public final float getLevelRange() {
        if (controlType == ControlType.FixtureControlTypeRGB) {
            return (channel == 1) ? 100 : 360;
        }
        else
        if (controlType == ControlType.FixtureControlTypeXY) {
            return 1000;
        }
        else
        if (controlType == ControlType.FixtureControlTypeWhiteColorBalance) {
            return 63;
        }
        return (unit != null || fixture != null)
            ? (controlType == ControlType.FixtureControlTypeSlider)
                ? (((RangeParameter) control).getSteps() <= 0)
                    ? sliderScale * (((RangeParameter) control).maxFloat - ((RangeParameter) control).minFloat)
                    : control.getSteps()
                : (controlType != ControlType.FixtureControlTypeDimmer)
                ? 100
                : (unit != null)
                ? control.getSteps()
                : 255
            : 100
            ;
    }

    /**
     * JSON objects with label, value, min and max; null means the row is a plain slider.
     */
    public final JSONArray segments;
    public final Casa casa;
    public final View colorView;
    public final Unit unit;
    public final TextView label, levelLabel;
    public final ToggleButton switchButton;
    public final TextView valueView;
    public final SeekBar levelBar;
    public final TextView colorText;
    public final ImageView colorImage;
    public final ProgressBar activity;
    public final ImageView minusButton, plusButton;
    public final Drawable thumb;
    /**
     * Null when the row layout has no segmented container.
     */
    public FlexboxLayout segmentLayout;
}
