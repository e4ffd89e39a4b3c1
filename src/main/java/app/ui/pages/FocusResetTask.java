/*
 * A Runnable that clears the selected flag of one FixtureControlView when it runs.
 */
package app.ui.pages;

/**
 * Ends the selection of a control row, so device updates reach it again.
 */
public final class FocusResetTask implements Runnable {
    public final FixtureControlView view;

    public FocusResetTask(FixtureControlView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        // Only the flag changes; no redraw is requested here.
        this.view.selected = false;
    }
}
