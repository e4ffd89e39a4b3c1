/*
 * Two shared listeners that consume every touch by returning true; they hold no state, so one
 * instance can serve any number of views.
 */
package app.ui.pages;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listeners that take every touch on their view, so it does not fall through to the views
 * behind: the action bar over the page, and a popup's holder over the outside area that closes
 * the popup.
 */
public final class TouchListeners {
    public static final View.OnTouchListener actionBarTouchListener = new View.OnTouchListener() {
        // The lint warning is suppressed because the listener never calls performClick; returning
        // true ends the event at this view.
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    public static final View.OnTouchListener POPUP_HOLDER = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
}
