/*
 * Writes a fade time picked in seconds to the page's scene and shows it in the fade subtitle.
 */
package app.ui.pages;

import app.util.UiUtils;

/**
 * Stores the daylight fade time chosen in the interval picker.
 */
public final class FadeIntervalCallback implements ValueCallback {
    public final DaylightSettingsPage page;

    public FadeIntervalCallback(DaylightSettingsPage page) {
        this.page = page;
    }

    @Override
    public final void onValueSet(int seconds) {
        // On a phone the page gave its view and scene up to the picker: it is bound again first.
        if (this.page.scene == null) {
            this.page.bindScene(this.page.parentPage2);
        }
        // The picked seconds go to the scene unchanged.
        this.page.scene.setFadeTime(seconds);
        if (this.page.fadeSubtitle != null) {
            // The subtitle may be absent, and then only the scene is updated.
            this.page.fadeSubtitle.setText(UiUtils.formatDuration(seconds, ""));
        }
    }
}
