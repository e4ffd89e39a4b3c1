/*
 * Routes touches that miss a cell in one of two modes, picked by the constructor, which leaves the
 * other mode's fields null. With a cell set, every touch goes to that cell's own onTouch with its
 * root view. Without one, the GestureDetector watches the grid page for a double tap. onTouch
 * tests cell first, so the detector is only used on a page.
 */
package app.ui.pages;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import veldenia.ambi.ui.Casa;

/**
 * Touches that land on a grid rather than on a cell. A group cell's inner grid hands them to the
 * cell itself; on a grid page a double tap on the free area closes the open group.
 */
public final class GridTouchListener implements View.OnTouchListener {
    public final UnitGridPage page;
    public final UnitView cell;
    public final GestureDetector detector;

    public GridTouchListener(final UnitGridPage page) {
        this.page = page;
        this.cell = null;
        // The detector is built on the app activity. onDoubleTap returns false when no group is
        // open, so a double tap on a plain grid is not consumed.
        this.detector = new GestureDetector(Casa.instance, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (page.isGroupOpen()) {
                    page.closeGroup();
                    return true;
                }
                return false;
            }
        });
    }

    public GridTouchListener(UnitView cell) {
        this.page = null;
        this.cell = cell;
        this.detector = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (cell != null) {
            // A cell without a root view reports the touch as unhandled instead of forwarding it.
            return cell.rootView != null && cell.onTouch(cell.rootView, event);
        }
        // The detector's own result is ignored; the return value depends only on which view was
        // touched.
        detector.onTouchEvent(event);
        // The grid itself keeps scrolling; its ancestors take the gesture so its taps arrive.
        return view != page.m_grid;
    }
}
