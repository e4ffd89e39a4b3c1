package app.ui.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Once the colour wheel has a size, it is set up (border and palette dots) and, on later layout
 * passes, the selector is placed from the fixture.
 */
public final class WheelLayoutListener implements View.OnLayoutChangeListener {
    public final ColorWheelController colorWheel;
    public final ViewGroup group;
    public boolean ready;

    public WheelLayoutListener(ColorWheelController colorWheel, ViewGroup group) {
        this.colorWheel = colorWheel;
        this.group = group;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right > left && bottom > top) {
            new WheelUpdateTask(this).run();
        }
    }
}
