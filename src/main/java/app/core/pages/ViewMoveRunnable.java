/*
 * Posted re-parenting step for a view of BluetoothCloudIndicator. The indicator object serves as
 * the lock, so moves of its views do not interleave.
 */
package app.core.pages;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;

import app.ui.pages.BluetoothCloudIndicator;

/**
 * Moves a status indicator into the container that now shows it, once the layout has run.
 */
public final class ViewMoveRunnable implements Runnable {
    public final BluetoothCloudIndicator overlay;
    public final ViewGroup newParent;
    public final View view;

    public ViewMoveRunnable(BluetoothCloudIndicator overlay, ViewGroup newParent, View view) {
        this.overlay = overlay;
        this.newParent = newParent;
        this.view = view;
    }

    @Override
    public final void run() {
        synchronized (overlay) {
            // Already in place: nothing to do, and bringToFront is skipped.
            if (view.getParent() == newParent) {
                return;
            }
            // Layout params are taken before removal, so the view keeps its size and margins in
            // the new parent.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (view.getParent() != null) {
                ((ViewManager) view.getParent()).removeView(view);
            }
            // A view that was never laid out has no params, and addView then uses the container's
            // defaults.
            if (params != null) {
                newParent.addView(view, params);
            } else {
                newParent.addView(view);
            }
            view.bringToFront();
        }
    }
}
