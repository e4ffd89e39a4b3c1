/*
 * Handles the profile picked for import. A profile owned by another manager is copied and added to
 * this page's manager first. The result then becomes the page's selected profile and curve, and
 * the scene takes its id.
 */
package app.ui.pages;

import app.model.CircadianProfile;
import app.model.Displayable;

import java.util.ArrayList;

/**
 * Selects the profile chosen for import. A profile of another network is copied into this one
 * first, where it gets a new id.
 */
public final class ProfileImportCallback implements SelectionCallback {
    public final CircadianSettingsPage page;

    public ProfileImportCallback(CircadianSettingsPage page) {
        this.page = page;
    }

    @Override
    public final void onSelectionChanged(ArrayList<Displayable> result) {
        // An empty selection changes nothing. Only the first selected item is used.
        if (result.isEmpty()) {
            return;
        }
        CircadianSettingsPage page = this.page;
        CircadianProfile profile = (CircadianProfile) result.get(0);
        // The check compares by reference, so a profile this manager already owns is selected as
        // it is, without a duplicate copy.
        if (profile.network != page.profileManager) {
            profile = profile.copy();
            profile.network = page.profileManager;
            page.profileManager.addCircadianProfile(profile);
        }
        page.selectedProfile = profile;
        page.selectedCurve = profile.graph;
        // For a copied profile, this is the copy's id, which the copy receives when it is made.
        page.scene.setProfileId(profile.id);
        page.refreshProfiles();
    }
}
