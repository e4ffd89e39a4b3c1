/*
 * Layout change listener that sets the minimum widths of children 0 and 2 of the dimmer's selector
 * layout to the same value; child 1 sits between them.
 */
package app.ui.pages;

import android.view.View;

import veldenia.ambi.pages.DimmerView;

/**
 * Gives the dimmer's two pan type buttons the same width, so the separator between them sits in
 * the middle.
 */
public final class SelectorLayoutListener implements View.OnLayoutChangeListener {
    public final DimmerView dimmer;

    public SelectorLayoutListener(DimmerView dimmer) {
        this.dimmer = dimmer;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        View first = this.dimmer.selectorLayout.getChildAt(0);
        View second = this.dimmer.selectorLayout.getChildAt(2);
        // Until both buttons exist, there is nothing to match.
        if (first == null || second == null) {
            return;
        }
        // Both buttons get the larger width: at 80 and 120 px, both minimums are set to 120.
        int width = Math.max(first.getWidth(), second.getWidth());
        // Only a change is applied, so the layout it starts ends here.
        if (width > 0 && (first.getWidth() != width || second.getWidth() != width)) {
            // Setting a minimum never shrinks a button, so the wider one keeps its size.
            first.setMinimumWidth(width);
            second.setMinimumWidth(width);
        }
    }
}
