/*
 * Hides the dimmer through the activity's main UI when the page content scrolls.
 */
package app.ui.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;

/**
 * Scroll listener of a page's content: a dimmer shown over the page no longer sits on its lamp
 * once the content moves, so it is hidden.
 */
public final class InvocationResponseHandler implements View.OnScrollChangeListener {
    public final PopupFragment page;

    public InvocationResponseHandler(PopupFragment page) {
        this.page = page;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Comparing with the old offsets ignores callbacks that report no movement, so only a real
        // scroll on either axis hides the dimmer.
        if (scrollX != oldScrollX || scrollY != oldScrollY) {
            Casa.instance.mainUi.hideDimmer();
        }
    }
}
