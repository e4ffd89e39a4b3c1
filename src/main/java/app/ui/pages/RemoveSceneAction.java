/*
 * Dialog button handler that deletes the scene currently bound to a SceneView. A site scene is
 * removed from every network that holds a copy of it; any other scene is removed only from its own
 * network.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.model.Scene;

/**
 * OK in the remove-scene alert: the scene goes from its network, a site scene from every network
 * of its site.
 */
public final class RemoveSceneAction implements DialogInterface.OnClickListener {
    public final SceneView view;

    public RemoveSceneAction(SceneView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The scene is read when the button is clicked, so a view that was cleared while the alert
        // was open makes the click do nothing.
        Scene scene = view.scene;
        if (scene == null) {
            return;
        }
        // A positive siteSceneId marks a site scene, and each copy is removed through its own
        // network.
        if (scene.siteSceneId > 0) {
            for (Scene copy : scene.getSiteScenes()) {
                copy.network.removeScene(copy, true);
            }
        } else if (scene.network != null) {
            scene.network.removeScene(scene, true);
        }
    }
}
