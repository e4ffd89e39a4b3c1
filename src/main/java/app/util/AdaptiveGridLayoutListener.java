package app.util;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

/**
 * Once the grid has its width, picks the number of columns of at least the requested width (or
 * one and a half times it when large) and stretches them to fill the row, then shows the grid.
 */
public class AdaptiveGridLayoutListener implements View.OnLayoutChangeListener {
    public final GridView grid;
    public final Activity activity;
    public final boolean large;

    public AdaptiveGridLayoutListener(GridView grid, Activity activity, boolean large) {
        this.grid = grid;
        this.activity = activity;
        this.large = large;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left - grid.getPaddingLeft() - grid.getPaddingRight();
        if (width <= 0 || activity.isFinishing()) {
            return;
        }
        grid.removeOnLayoutChangeListener(this);
        int spacing = grid.getRequestedHorizontalSpacing();
        int minColumn = large ? grid.getRequestedColumnWidth() * 3 / 2 : grid.getRequestedColumnWidth();
        int columns = Math.max(1, (width + spacing) / (minColumn + spacing));
        int column = (width - (columns - 1) * spacing) / columns;
        grid.post(() -> {
            grid.setStretchMode(GridView.NO_STRETCH);
            grid.setColumnWidth(column);
            grid.setNumColumns(columns);
            grid.setVisibility(View.VISIBLE);
        });
    }
}
