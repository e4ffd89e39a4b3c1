/*
 * Runs on every animation frame. It forces the controller's selector view fully opaque and, unless
 * the controller is in XY mode, tints its GradientDrawable background with the fixed colour given
 * at construction.
 */
package app.ui.pages;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;

/**
 * Keeps the sliding selector visible, and in colour mode filled with the colour it moves to.
 */
public final class ColorAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final ColorWheelController controller;
    public final PointF target;
    public final int color;

    public ColorAnimatorListener(ColorWheelController controller, PointF target, int color) {
        this.controller = controller;
        this.target = target;
        this.color = color;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        this.controller.selectorView.setAlpha(1.0F);
        if (!this.controller.isXyMode) {
            ((GradientDrawable) this.controller.selectorView.getBackground()).setColor(this.color);
        }
        // Redraws so the alpha and tint set above appear in this same frame.
        this.controller.selectorView.invalidate();
    }
}
