/*
 * Updates the view's count with 0.0f, but skips this once the view has lost its root view or its
 * cell.
 */
package app.ui.pages;

/**
 * Fills a network or nearby cell's count badge shortly after the cell was bound.
 */
public final class DelayedRefresh implements Runnable {
    public final UnitView view;

    public DelayedRefresh(UnitView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        if (view.rootView != null && view.cell != null) {
            view.updateCount(0.0f);
        }
    }
}
