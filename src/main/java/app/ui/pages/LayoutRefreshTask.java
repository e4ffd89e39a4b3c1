/*
 * When run, calls updateDisplay(false) on the stored slider view, which then draws its level bar
 * with its laid-out size.
 */
package app.ui.pages;

/**
 * Redraws the slider once its layout is done, so the level bar shows the current level.
 */
public final class LayoutRefreshTask implements Runnable {
    public final FixtureControlView view;

    public LayoutRefreshTask(FixtureControlView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.updateDisplay(false);
    }
}
