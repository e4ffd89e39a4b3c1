/*
 * Holds a touch listener that consumes every touch on popup content.
 */
package app.ui.layout;

import android.view.View;

public final class PopupListeners {
    /**
     * Keeps touches on the popup content from reaching the popup window behind it, whose click
     * closes the popup.
     */
    public static final View.OnTouchListener TOUCH_LISTENER = (view, event) -> true;
}
