package app.util;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;

/**
 * Scrolls the grid to a position; posted from another thread it hops to the UI thread first.
 */
public class GridScroller implements Runnable {
    public final GridView grid;
    public final int position;
    public final Activity activity;

    public GridScroller(GridView grid, int position, Activity activity) {
        this.grid = grid;
        this.position = position;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(this);
            return;
        }
        grid.smoothScrollToPosition(position);
    }
}
