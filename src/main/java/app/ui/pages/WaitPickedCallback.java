package app.ui.pages;

/**
 * Interval picked for a new wait step: a step without a scene is appended for that many seconds.
 */
public final class WaitPickedCallback implements ValueCallback {
    public final SceneSettingsPage page;

    public WaitPickedCallback(SceneSettingsPage page) {
        this.page = page;
    }

    @Override
    public void onValueSet(int seconds) {
        page.addStep(null, seconds);
        page.onPopupLayoutChanged();
    }
}
