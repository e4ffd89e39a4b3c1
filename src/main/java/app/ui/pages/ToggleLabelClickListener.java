/*
 * Records the accepted license in the main UI's preferences, starts the main UI and reloads the
 * scanner page so it is drawn again after the welcome screen.
 */
package app.ui.pages;

import android.view.View;

import app.util.UiUtils;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * "Continue" on the welcome screen, active only once the terms toggle is on: the acceptance is
 * stored, the app starts its work and the scanner shows its home tiles.
 */
public final class ToggleLabelClickListener implements View.OnClickListener {
    public final ScannerPage page;

    public ToggleLabelClickListener(ScannerPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        UI ui = Casa.instance.mainUi;
        // apply saves the flag in the background, so the click does not wait on storage.
        ui.preferences.edit().putBoolean("license", true).apply();
        ui.onStart();
        UiUtils.reloadPage(page);
    }
}
