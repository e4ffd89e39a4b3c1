package app.ui.pages;

import app.model.Scene;

/**
 * Scene events a scene grid follows: a scene was added, or a scene changed.
 */
public interface SceneListener {
    void onSceneAdded(Scene scene);

    void onSceneChanged(Scene scene);
}
