/*
 * Only the bottom padding changes; the other three sides are read back from the view.
 * listener.padding is read when the task runs, not when it is built, so the latest value is used.
 * requestLayout triggers the layout pass that the listener checks afterwards.
 */
package app.ui.pages;

import android.view.View;

/**
 * Gives the scanner view the bottom padding its listener worked out and lays it out again; the
 * listener then checks the result.
 */
public final class LayoutRetryRunnable implements Runnable {
    public final ScannerLayoutListener listener;
    public final View view;

    public LayoutRetryRunnable(ScannerLayoutListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public final void run() {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), listener.padding);
        view.requestLayout();
    }
}
