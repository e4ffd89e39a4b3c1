/*
 * The delete confirmation button calls deleteProfile on the settings page with the held profile
 * and true as the second argument.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.model.CircadianProfile;

/**
 * Deletes the profile once the user has confirmed that scenes still using it lose it.
 */
public final class ProfileDeleteConfirmListener implements DialogInterface.OnClickListener {
    public final CircadianSettingsPage page;
    public final CircadianProfile profile;

    public ProfileDeleteConfirmListener(CircadianSettingsPage page, CircadianProfile profile) {
        this.page = page;
        this.profile = profile;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.page.deleteProfile(this.profile, true);
    }
}
