/*
 * Result callback of the manager check for a double tap on a scene. It keeps the scene id and site
 * scene id seen when the scene was tapped.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.model.Scene;
import veldenia.ambi.ui.Casa;

/**
 * Double tap on a scene, once management is allowed: the scene opens in the scene editor.
 */
public final class SceneDoubleTapAction implements ResultCallback {
    public final SceneView view;
    public final int siteSceneId;
    public final Casa app;
    public final int sceneId;

    public SceneDoubleTapAction(SceneView view, int siteSceneId, Casa app, int sceneId) {
        this.view = view;
        this.siteSceneId = siteSceneId;
        this.app = app;
        this.sceneId = sceneId;
    }

    @Override
    public final void onResult(boolean granted) {
        Scene scene = view.scene;
        // The view may have been rebound while the check ran, so the scene opens only if both ids
        // still match. For example, a tap on scene 5 followed by the view showing scene 7 opens
        // nothing.
        if (granted && scene != null && scene.sceneId == sceneId && scene.siteSceneId == siteSceneId) {
            SceneView.openScenePage(scene, app, view.getHostPage());
        }
    }
}
