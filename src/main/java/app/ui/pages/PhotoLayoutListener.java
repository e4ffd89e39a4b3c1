/*
 * Keeps a rebuilt photo page's layout view hidden until a layout pass gives it a real size, then
 * makes it visible once.
 */
package app.ui.pages;

import android.view.View;

/**
 * Shows the rebuilt photo page once its layout has run, so it never appears half laid out.
 */
public final class PhotoLayoutListener implements View.OnLayoutChangeListener {
    public final PhotoPage page;
    public final View layout;

    public PhotoLayoutListener(PhotoPage page, View layout) {
        this.page = page;
        this.layout = layout;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A pass with zero width or height is ignored, and the listener stays attached until a
        // non-empty pass arrives.
        if (right - left > 0 && bottom - top > 0) {
            // The listener detaches before revealing the layout, so later layout passes do not run
            // this again.
            layout.removeOnLayoutChangeListener(this);
            layout.setVisibility(View.VISIBLE);
        }
    }
}
