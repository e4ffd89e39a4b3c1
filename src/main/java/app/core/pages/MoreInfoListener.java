/*
 * Builds an AboutPage through PopupFragment.create, shows it, and gives it the update JSON from
 * the dialog.
 */
package app.core.pages;

import android.content.DialogInterface;

import org.json.JSONObject;

import app.ui.pages.AboutPage;
import app.ui.pages.PopupFragment;
import veldenia.ambi.pages.UI;

/**
 * "More info" in the app-update dialog: opens the release notes page for the offered update.
 */
public final class MoreInfoListener implements DialogInterface.OnClickListener {
    public final UI ui;
    public final JSONObject update;

    public MoreInfoListener(UI ui, JSONObject update) {
        this.ui = ui;
        this.update = update;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PopupFragment page = PopupFragment.create(AboutPage.class.getName(), null, null, null);
        // json is set after showPage returns, on the same page object that was shown.
        UI.showPage(page, "AboutPage", true, true);
        // With json set the about page shows the app's release notes.
        ((AboutPage) page).json = update;
    }
}
