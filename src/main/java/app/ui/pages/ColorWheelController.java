/*
 * Lets the user pick a fixture color by touching an image with a round selector view laid over it.
 * The image is a generated hue/saturation bitmap, or an XY colorspace image when the control is an
 * XyAttribute. Touches become a normalized position, which colorAt turns into a color or XY point.
 * moveSelector places the selector and, when asked, writes the value to the fixture and forwards
 * position to the parent ChildControl. Outside changes come through onSceneChanged or
 * propagateValues: readPosition rebuilds position, toScreenPoint and clampPoint turn it into
 * pixels, and moveSelector only moves the selector.
 */
package app.ui.pages;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import app.model.ColorDot;
import app.model.Fixture2;
import app.model.FixtureControl;
import app.model.Scene;
import app.model.XyAttribute;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

public class ColorWheelController extends BaseControlView implements ChildControl, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Shared by every instance and built once by createWheelBitmap, since the hue/saturation image
     * does not depend on the fixture.
     */
    public static Bitmap cachedBitmap;
    public final ImageView colorWheelView;
    public final Fixture2 controller;
    public final Casa activity;
    public final View rootView;
    public final ImageView selectorView;
    /**
     * Chosen once from the control type; every method branches on it, and pointPosition is only
     * allocated when it is true.
     */
    public final boolean isXyMode;
    /**
     * Set from ACTION_DOWN on the visible selector until ACTION_UP or ACTION_CANCEL; while set,
     * onSceneChanged ignores fixture updates and isBusy reports true.
     */
    public boolean dragging;
    /**
     * Normalized selector position: hue fraction and saturation in HSV mode, or XY values in XY
     * mode. moveSelector forwards it to listener, so callers must update it before calling.
     */
    public float[] position = { 0, 0 };
    /**
     * The start and offset fields are set on ACTION_DOWN and zeroed on ACTION_UP or ACTION_CANCEL;
     * the offset keeps the selector centered where it was grabbed instead of jumping under the
     * finger.
     */
    public float touchStartX;
    public float touchStartY;
    public float touchOffsetY;
    public float touchOffsetX;
    public ChildControl listener;
    public PointF pointPosition;
    /**
     * Last color shown or applied in HSV mode; onSceneChanged compares against it to skip
     * redundant moves.
     */
    public int currentColor;
    public final int selectorSize;

    @SuppressLint({"ResourceType", "ClickableViewAccessibility"})
    public ColorWheelController(final View rootView, final Fixture2 controller, final Casa activity, FixtureControl components) {
        this.controller = controller;
        this.isXyMode = components instanceof XyAttribute;
        this.activity = activity;
        this.rootView = rootView;
        rootView.setTag(this);

        if (activity.domain.eventDispatcher != null) {
            activity.domain.eventDispatcher.register(this, null, -1);
        }

        final ViewGroup parent = (ViewGroup) rootView;
        colorWheelView = parent.findViewById(R.id.color_wheel_image);
        ViewGroup imageParent = (ViewGroup) colorWheelView.getParent();
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Log2.debug(this + "metrics " + dm);

        parent.setOnClickListener(this);
        colorWheelView.setOnTouchListener(this);
        // On a density of 2.0 this is 64 px, which with the integer division below gives a 2 px
        // stroke (64 / 24) and a 32 px corner radius, making the selector a circle.
        selectorSize = Math.round(32 * dm.density);

        if (isXyMode) {
            Drawable newImage = UiUtils.getDrawable(activity.getResources(), R.drawable.xy_colorspace);
            colorWheelView.setImageDrawable(newImage);
            this.pointPosition = new PointF();
        } else {
            colorWheelView.setImageBitmap(createWheelBitmap());
        }

        selectorView = new ImageView(activity);

        selectorView.setMaxHeight(selectorSize);
        selectorView.setMaxWidth(selectorSize);
        selectorView.setMinimumHeight(selectorSize);
        selectorView.setMinimumWidth(selectorSize);

        GradientDrawable selectorDrawable = new GradientDrawable();
        selectorDrawable.setShape(GradientDrawable.RECTANGLE);
        // In XY mode the selector is a hollow ring; in HSV mode moveSelector later recolors the
        // fill to the picked color.
        selectorDrawable.setColor(isXyMode ? Color.TRANSPARENT : Color.BLACK);
        selectorDrawable.setSize(selectorSize, selectorSize);
        selectorDrawable.setCornerRadius(selectorSize / 2.0F);
        selectorDrawable.setStroke(selectorSize / 24, Color.BLACK);
        selectorView.setBackground(selectorDrawable);

        selectorView.setId(R.layout.color_wheel);
        // Hidden until the first non-animated moveSelector sets alpha to 1; onTouch and
        // onLongClick treat alpha 0 as no selection yet.
        selectorView.setAlpha(0.0F);
        imageParent.addView(selectorView, selectorSize, selectorSize);
        imageParent.bringChildToFront(selectorView);

        UiUtils.setClipping(imageParent, false, false);

        // Sizing waits for layout, because getWheelWidth and getWheelHeight read the view's width
        // and height, which are 0 before it.
        colorWheelView.addOnLayoutChangeListener(new WheelLayoutListener(this, parent));
    }

    @Override
    public void onSceneChanged(Scene e) {
        // Only events for this fixture are handled, and none during a drag, so updates arriving
        // mid-drag do not move the selector away from the finger.
        if (e == controller && !dragging) {
            int newColor = isXyMode ? 0 : controller.getCurrentLevel();
            PointF pointPosition = isXyMode ? controller.getCenter() : null;

            // Proceeds only on a real change: a different XY point in XY mode, or a different
            // color in HSV mode.
            if ((!isXyMode || !this.pointPosition.equals(pointPosition)) && (isXyMode || newColor != currentColor)) {
                if (isXyMode) {
                    this.pointPosition.set(pointPosition);
                } else {
                    this.currentColor = newColor;
                }

                this.readPosition(this.currentColor, this.pointPosition);

                PointF position = toScreenPoint(this.position);
                // Animates only when the parent control is not being dragged, and passes
                // changeColor false so the incoming value is not written to the fixture or sent to
                // the parent.
                moveSelector(position, this.currentColor, this.pointPosition, listener == null || !listener.isBusy(), false);
            }
        }
    }

    @Override
    public void propagateValues(ChildControl source, float[] newPosition) {
        Domain domain = this.activity.domain;

        // The second value is used as saturation with value fixed at 1; for example (0.5, 1)
        // becomes hue 180 at full saturation.
        float hue = newPosition[0], l = newPosition[1];
        PointF newSelectorPosition = this.toScreenPoint(new float[]{hue, l});

        if (isXyMode) {
            this.pointPosition.set(newPosition[0], newPosition[1]);
        } else {
            this.currentColor = Color.HSVToColor(255, new float[]{hue * 360, l, 1.0F});
        }

        // position is rebuilt from the stored color, so afterwards it reflects the color round
        // trip rather than newPosition itself.
        this.readPosition(this.currentColor, this.pointPosition);
        // With changeColor false this call does not invoke listener.propagateValues again.
        moveSelector(newSelectorPosition, this.currentColor, this.pointPosition, listener == null || !listener.isBusy(), false);
    }

    @Override
    public void stopChildren() {
        activity.domain.removeListener(this);
    }

    /**
     * Places the selector's top-left corner at newPoint, with a 300 ms animation or at once. With
     * changeColor it also writes the value to the fixture and sends position to the parent
     * control.
     */
    public void moveSelector(PointF newPoint, int color, PointF newHsv, boolean animate, boolean changeColor) {
        if (animate) {
            PropertyValuesHolder ph1 = PropertyValuesHolder.ofFloat("X", selectorView.getX(), newPoint.x);
            PropertyValuesHolder ph2 = PropertyValuesHolder.ofFloat("Y", selectorView.getY(), newPoint.y);

            ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(selectorView, ph1, ph2);
            oa.addUpdateListener(new ColorAnimatorListener(this, newPoint, color));
            oa.setDuration(300L);
            oa.start();
        } else {
            selectorView.setX(newPoint.x);
            selectorView.setY(newPoint.y);
            selectorView.setAlpha(1.0F);
            if (!isXyMode) {
                GradientDrawable background = (GradientDrawable) selectorView.getBackground();
                background.setColor(color);
            }
            selectorView.invalidate();
        }

        if (changeColor && controller != null) {
            // A null newHsv, as from onClick, sends even XY mode through applyColor with the given
            // color.
            if (isXyMode && newHsv != null) {
                this.controller.setXY(newHsv.x, newHsv.y);
                this.pointPosition.set(newHsv);
            } else {
                currentColor = color;
                UiUtils.applyColor(color, controller);
            }

            if (this.listener != null) {
                this.listener.propagateValues(this, this.position);
            }
        }
    }

    /**
     * In XY mode x is clamped to 0..0.75 and y to 0..0.85, y is flipped, and both are scaled to
     * 0..1 and passed through UiUtils.curve. In HSV mode saturation is mapped into the 0.1..0.9
     * band, the inverse of gammaCurve, so 0.5 stays 0.5 and 0.25 becomes 0.3. clampPoint then
     * converts the fractions to pixels.
     */
    public PointF toScreenPoint(float[] newPosition) {
        float x = newPosition[0];
        if (isXyMode) {
            x = Math.min(Math.max(0, x), 0.75F);
            x = UiUtils.curve(x / 0.75F);
        }

        float y = newPosition[1];
        if (isXyMode) {
            y = Math.min(Math.max(0, y), 0.85F);
            y = 1 - y / 0.85F;
            y = UiUtils.curve(y);
        } else {
            // Saturation at or beyond the ends lands at 0.05 or 0.95, inside the flat bands where
            // gammaCurve gives exactly 0 or 1.
            if (y <= 0.0F) {
                y = 0.05F;
            } else if (y >= 1.0F) {
                y = 0.95F;
            } else {
                y = y * 0.8F + 0.1F; // Limit to 0.10 - 0.90
            }
        }

        PointF pt = new PointF();
        pt.set(x, y);
        clampPoint(pt, true);
        return pt;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof ColorDot) {
            ColorDot cd = (ColorDot) view.getTag();

            // A palette dot carries its own normalized position, so position is replaced before
            // moveSelector forwards it; the move is animated and applied to the fixture.
            position = new float[]{ cd.x, cd.y };
            moveSelector(toScreenPoint(position), cd.getColor(), null, true, true);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Saves the current selection into the dot only once the selector has been placed, and
        // notifies host only when the stored position changes. The dot is repainted with
        // currentColor and the wheel pulses its alpha as feedback. Returning true consumes the
        // long press.
        if (view.getTag() instanceof ColorDot) {
            if (this.selectorView.getAlpha() > 0.0F) {
                ColorDot cd = (ColorDot) view.getTag();

                float x = this.position[0], y = this.position[1];
                if (x != cd.x || y != cd.y) {
                    cd.x = x;
                    cd.y = y;
                    cd.host.notifyChanged();
                }

                GradientDrawable drawable = (GradientDrawable) view.getBackground();
                drawable.setColor(currentColor);

                PropertyValuesHolder ph = PropertyValuesHolder.ofFloat("alpha", 1.0F, 0.5F, 1.0F);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this.colorWheelView, ph);
                animator.setDuration(800L);
                animator.start();
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a 600 x 300 image where x gives hue (x / 600 * 360, so the last column is 359.4) and
     * y gives saturation through gammaCurve, at full value and opacity; later calls reuse the
     * cached result.
     */
    public static Bitmap createWheelBitmap() {
        Bitmap b = cachedBitmap;

        if (b != null) {
            return b;
        } else {
            int width = 600;
            int height = 300;
            int[] pixels = new int[width * height];

            float[] hsv = new float[3];
            hsv[0] = 0.0F;
            hsv[1] = 0.0F;
            hsv[2] = 1.0F;
            int counter = 0;

            for (int y = 0; y < height; ++y) {
                hsv[1] = gammaCurve((float) y / (float) height);

                for (int x = 0; x < width; ++x) {
                    hsv[0] = (float) x / (float) width * 360.0F;
                    pixels[counter++] = Color.HSVToColor(255, hsv);
                }
            }

            b = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            return cachedBitmap = b;
        }
    }

    /**
     * Maps a row fraction to saturation with flat ends: below 0.1 gives 0, above 0.9 gives 1,
     * linear between, so 0.3 gives 0.25 and 0.5 gives 0.5.
     */
    public static float gammaCurve(float y) {
        return y < 0.1F ? 0.0F : (y > 0.9F ? 1.0F : (y - 0.1F) / 0.8F);
    }

    @Override
    public void onChildChanged(ChildControl source, boolean dragStop) {
    }

    /**
     * Left edge of the image content in parent coordinates; bottom padding serves as the inset on
     * every side, matching the equal padding WheelUpdateTask sets in HSV mode.
     */
    public float getCenterX() {
        return this.colorWheelView.getX() + (float)this.colorWheelView.getPaddingBottom();
    }

    public float getCenterY() {
        return this.colorWheelView.getY() + (float)this.colorWheelView.getPaddingBottom();
    }

    /**
     * In XY mode it writes the XY value into hue and position (x times 0.75, y flipped and times
     * 0.85) and returns an opaque constant so the alpha test in onTouch passes. In HSV mode
     * saturation goes through gammaCurve and alpha is 255.
     */
    public int colorAt(float x, float y, PointF hue) {
        if (this.isXyMode) {
            hue.x = x * 0.75F;
            hue.y = 0.85F * (1.0F - y);
            this.position[0] = hue.x;
            this.position[1] = hue.y;
            return -16777216;
        } else {
            float[] hsv = new float[3];
            hsv[0] = Math.min(x * 360.0F, 359.7647F);
            hsv[1] = gammaCurve(y);
            hsv[2] = 1.0F;
            return Color.HSVToColor(255, hsv);
        }
    }

    @Override
    public boolean isBusy() {
        return this.dragging;
    }

    /**
     * XY mode copies hue, which must then be non-null; HSV mode reads hue and saturation from
     * color and ignores hue, which may be null. A color with hue and saturation both 0, such as
     * white, gets x 0.5 so the selector sits mid-row rather than at the left edge.
     */
    public void readPosition(int color, PointF hue) {
        if (isXyMode) {
            position[0] = hue.x;
            position[1] = hue.y;
        } else {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            position[0] = hsv[0] / 360.0F;
            position[1] = hsv[1];
            if (position[0] == 0.0F && position[1] == 0.0F) {
                position[0] = 0.5F;
            }
        }
    }

    /**
     * With offset, point is a 0..1 fraction: it is scaled to wheel pixels, clamped to 0..size-1,
     * and shifted into parent coordinates less half the selector so the selector centers on it.
     * For a 598 px wheel, 0.5 becomes 299, then 299 plus the left edge minus 32 for a 64 px
     * selector. Without offset it is only clamped to 0..size.
     */
    public final void clampPoint(PointF point, boolean offset) {
        float sx = this.getCenterX();
        float sy = this.getCenterY();
        if (offset) {
            point.x *= this.getWheelWidth();
            point.y *= this.getWheelHeight();
        }

        float x = Math.min(Math.max(0.0F, point.x), this.getWheelWidth() - (offset ? 1 : 0));
        float y = Math.min(Math.max(0.0F, point.y), this.getWheelHeight() - (offset ? 1 : 0));
        if (offset) {
            point.x = x + sx - (float)this.selectorSize / 2.0F;
            point.y = y + sy - (float)this.selectorSize / 2.0F;
        } else {
            point.x = x;
            point.y = y;
        }

    }

    /**
     * The parent receives propagateValues from moveSelector and is asked isBusy to decide on
     * animation.
     */
    @Override
    public void setParent(ChildControl control) {
        this.listener = control;
    }

    /**
     * Content size without the padding on both sides; negative before layout when padding is set.
     */
    public int getWheelHeight() {
        return this.colorWheelView.getHeight() - this.colorWheelView.getPaddingBottom() * 2;
    }

    public int getWheelWidth() {
        return this.colorWheelView.getWidth() - this.colorWheelView.getPaddingBottom() * 2;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view == this.colorWheelView) {
            float eventX = motionEvent.getX();
            float eventY = motionEvent.getY();

            float sx = this.getCenterX();
            float sy = this.getCenterY();

            boolean isClick;
            // A press on the visible selector only records the grab: the offset makes event plus
            // offset equal the selector's current center, so later moves drag it from there
            // without a jump.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && this.selectorView.getAlpha() > 0.0F) {
                this.touchOffsetX = this.selectorView.getX() + (float)this.selectorSize / 2.0F - sx - eventX;
                this.touchOffsetY = this.selectorView.getY() + (float)this.selectorSize / 2.0F - sy - eventY;
                this.touchStartX = eventX + this.touchOffsetX;
                this.touchStartY = eventY + this.touchOffsetY;

                ((ViewParent) this.rootView).requestDisallowInterceptTouchEvent(true);
                this.dragging = true;
                return true;
            } else {
                isClick = false;
                // Moves and the final up event are shifted by the grab offset, which is zero when
                // no grab was recorded.
                eventX = eventX + this.touchOffsetX;
                eventY = eventY + this.touchOffsetY;

                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Ending within 10 px of the grab point on both axes counts as a tap: the
                    // offset is removed so the selector goes, animated, to where the finger
                    // actually is.
                    if (this.selectorView.getAlpha() > 0.0F && Math.abs(this.touchStartX - eventX) < 10.0F && Math.abs(this.touchStartY - eventY) < 10.0F) {
                        isClick = true;
                        eventX -= this.touchOffsetX;
                        eventY -= this.touchOffsetY;
                    }

                    // Reset before the next gesture, and the parent may intercept touches again.
                    this.touchStartX = this.touchStartY = this.touchOffsetX = this.touchOffsetY = 0.0F;
                    ((ViewParent) this.rootView).requestDisallowInterceptTouchEvent(false);
                    this.dragging = false;
                }

                PointF eventPos = new PointF(eventX, eventY);
                this.clampPoint(eventPos, false);
                PointF outHsv = this.isXyMode ? new PointF() : null;
                // position gets the curved fractions first; in XY mode colorAt then overwrites it
                // with XY values, so it matches what readPosition would give.
                int hsv = this.colorAt(this.position[0] = UiUtils.curve(eventPos.x / this.getWheelWidth()), this.position[1] = UiUtils.curve(eventPos.y / this.getWheelHeight()), outHsv);

                // Only fully opaque colors move the selector
                if ((hsv & -16777216) == -16777216) {
                    // Drags move at once and write to the fixture on every event; a tap animates.
                    this.moveSelector(eventPos, hsv, outHsv, isClick, true);
                }
                return true;
            }
        } else {
            return false;
        }
    }
}
