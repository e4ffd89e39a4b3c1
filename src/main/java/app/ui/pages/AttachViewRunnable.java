/*
 * Places an overlay view over a container and brings it to the front.
 */
package app.ui.pages;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;

/**
 * Puts an overlay view (help button, resume-automation button) on top of a container once the
 * layout has run, taking it from any earlier parent.
 */
public final class AttachViewRunnable implements Runnable {
    public final ViewGroup parent;
    public final View view;

    public AttachViewRunnable(ViewGroup parent, View view) {
        this.parent = parent;
        this.view = view;
    }

    @Override
    public final void run() {
        // If the view is already inside this container it is only raised, so it is not removed and
        // added again.
        if (view.getParent() == parent) {
            view.bringToFront();
            return;
        }
        // Android lets a view have only one parent, and addView throws if it still has one, so it
        // is first removed from the old container.
        if (view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }
        // The overlay is sized to fill the whole container.
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.bringToFront();
    }
}
