/*
 * Handles the OK button of the profile name dialog, either renaming the held profile or adding a
 * new named profile that is then selected.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.model.CircadianProfile;

/**
 * OK of the profile name dialog: renames the profile, or adds a new profile (a copy of the given
 * one, or the default curve) under the name and selects it. An empty name changes nothing.
 */
public final class ProfileNameListener implements DialogInterface.OnClickListener {
    public final CircadianSettingsPage page;
    public final EditText nameField;
    public final boolean rename;
    public final CircadianProfile profile;

    public ProfileNameListener(CircadianSettingsPage page, EditText nameField, boolean rename, CircadianProfile profile) {
        this.page = page;
        this.nameField = nameField;
        this.rename = rename;
        this.profile = profile;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CircadianSettingsPage page = this.page;
        // Trimming makes a name of only spaces empty as well, so it returns early just like a
        // blank field.
        String name = this.nameField.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        // A rename request without a profile falls through to adding a new one.
        if (this.rename && this.profile != null) {
            this.profile.name = name;
            // Renaming only notifies the manager. The selected profile and the scene's profile id
            // stay as they are.
            page.profileManager.notifyChanged();
        } else {
            // A given profile is copied, keeping its curve; without one, a new profile is built
            // for this page's manager.
            CircadianProfile added = this.profile != null ? this.profile.copy() : new CircadianProfile(page.profileManager);
            added.name = name;
            page.profileManager.addCircadianProfile(added);
            page.selectedProfile = added;
            page.selectedCurve = added.graph;
            // The new profile becomes the selection, and the scene points at its id.
            page.scene.setProfileId(added.id);
        }
        // Both branches end by refreshing the profile list.
        page.refreshProfiles();
    }
}
