package app.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;

/**
 * Once the grid has its width, fits as many columns of the requested width as the row takes,
 * centres them with the spare width as side padding (at least 8 dp), and shows the grid.
 */
public class GridLayoutListener implements View.OnLayoutChangeListener {
    public final GridView grid;
    public final DisplayMetrics metrics;
    public final Activity activity;

    public GridLayoutListener(GridView grid, DisplayMetrics metrics, Activity activity) {
        this.grid = grid;
        this.metrics = metrics;
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        if (width <= 0 || activity.isFinishing()) {
            return;
        }
        grid.removeOnLayoutChangeListener(this);
        int minPadding = Math.round(8 * metrics.density);
        int column = grid.getRequestedColumnWidth();
        int spacing = grid.getRequestedHorizontalSpacing();
        int columns = Math.max(1, (width - 2 * minPadding + spacing) / (column + spacing));
        int side = Math.max(minPadding, (width - columns * column - (columns - 1) * spacing) / 2);
        grid.post(() -> {
            grid.setNumColumns(columns);
            grid.setPadding(side, grid.getPaddingTop(), side, grid.getPaddingBottom());
            grid.setVisibility(View.VISIBLE);
        });
    }
}
