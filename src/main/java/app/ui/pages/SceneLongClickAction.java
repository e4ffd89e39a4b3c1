/*
 * Result callback of the manager check for a long press. It duplicates the scene the view still
 * shows, either once in its network or once in each network of its site.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.model.Scene;
import app.model.Site;
import veldenia.ambi.ui.Casa;

/**
 * Long press on a scene in edit mode, once management is allowed: a copy of the scene is added
 * under a new name (a site scene as a new site scene).
 */
public final class SceneLongClickAction implements ResultCallback {
    public final SceneView view;
    public final int siteSceneId;
    public final Casa app;
    public final int sceneId;

    public SceneLongClickAction(SceneView view, int siteSceneId, Casa app, int sceneId) {
        this.view = view;
        this.siteSceneId = siteSceneId;
        this.app = app;
        this.sceneId = sceneId;
    }

    @Override
    public final void onResult(boolean granted) {
        Scene scene = view.scene;
        // The ids taken when the scene was pressed must still match the view's scene, so a view
        // that was rebound in the meantime copies nothing.
        if (!granted || scene == null || scene.sceneId != sceneId || scene.siteSceneId != siteSceneId) {
            return;
        }
        if (siteSceneId > 0) {
            Site site = scene.getSite();
            if (site == null) {
                return;
            }
            // One new position is allocated before the loop, so every network's copy is added with
            // the same new site position.
            int newSiteId = site.allocatePosition();
            for (Scene original : scene.getSiteScenes()) {
                Scene copy = original.copy();
                // The copy's name is made unique before the copy is added.
                copy.ensureUniqueName(true);
                original.network.addScene(copy, newSiteId, true);
            }
        } else if (scene.network != null) {
            Scene copy = scene.copy();
            copy.ensureUniqueName(true);
            // 0 as the second argument matches the way a siteSceneId of 0 marks a scene that is
            // not a site scene.
            scene.network.addScene(copy, 0, true);
        }
    }
}
