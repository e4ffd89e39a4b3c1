/*
 * Redraws a unit cell when its size changes.
 */
package app.ui.pages;

import android.view.View;

/**
 * A cell that got a new size redraws its level, badge and buttons for that size.
 */
public final class CellLayoutListener implements View.OnLayoutChangeListener {
    public final UnitView view;

    public CellLayoutListener(UnitView view) {
        this.view = view;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in width or height counts. A move from 0–100 to 50–150 keeps a width of
        // 100 and so redraws nothing.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            view.refreshView();
        }
    }
}
