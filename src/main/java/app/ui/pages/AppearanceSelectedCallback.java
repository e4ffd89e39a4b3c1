/*
 * Stores the appearance picked for the device in the pairing page.
 */
package app.ui.pages;

import app.model.Fixture;

/**
 * Appearance chosen in the pairing wizard for the device being paired.
 */
public final class AppearanceSelectedCallback implements AppearancePage.ItemSelectListener {
    public final PairingPage page;

    public AppearanceSelectedCallback(PairingPage page) {
        this.page = page;
    }

    @Override
    public void onItemSelected(Fixture appearance) {
        page.selectedAppearance = appearance;
        // Storing the appearance first means the page is redrawn with the new choice.
        page.refreshPage(false);
    }
}
