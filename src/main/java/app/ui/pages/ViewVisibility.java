/*
 * Static helper that switches a view between VISIBLE and GONE, at once when duration is zero or
 * less, otherwise by an alpha fade lasting that many milliseconds.
 */
package app.ui.pages;

import android.view.View;

/**
 * Shows or hides a row, at once or, with a duration in ms, by fading it.
 */
public final class ViewVisibility {
    private ViewVisibility() {
    }

    public static void setShown(final View view, final boolean shown, int duration) {
        if (view == null) {
            return;
        }
        if (duration <= 0) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
            view.setAlpha(1.0f);
            return;
        }
        if (shown) {
            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1.0f).setDuration(duration).start();
        } else {
            // GONE is set only after the fade ends, and alpha goes back to 1 so a later instant
            // show is not transparent.
            view.animate().alpha(0.0f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1.0f);
                }
            }).start();
        }
    }
}
