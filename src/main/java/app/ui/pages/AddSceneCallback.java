/*
 * Puts the scene grid into edit mode once manager rights are confirmed.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;

/**
 * Answer to the manager check of the empty scene page's create button: the grid goes into edit
 * mode and the new-scene dialog opens.
 */
public final class AddSceneCallback implements ResultCallback {
    public final SceneGridFragment page;

    public AddSceneCallback(SceneGridFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (granted) {
            // Edit mode is set before the buttons are updated, so they show the edit state when
            // the dialog opens.
            page.editMode = true;
            page.updateActionButtons();
            page.showAddSceneDialog();
        }
    }
}
