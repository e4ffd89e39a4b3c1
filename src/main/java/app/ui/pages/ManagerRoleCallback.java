/*
 * Guards the action against an answer that arrives late. The action gets true only when access is
 * granted and the scene view still holds the same scene and the same cell view, both compared by
 * reference. In every other case the action is still called, with false. The page field is stored
 * but not read here.
 */
package app.ui.pages;

import android.view.ViewGroup;

import app.bluetooth.device.ResultCallback;
import app.model.Scene;

/**
 * Network answer to a scene cell's manager check: passed on to the action, as long as the cell
 * still shows that scene.
 */
public final class ManagerRoleCallback implements ResultCallback {
    public final SceneView view;
    public final Scene scene;
    public final ViewGroup cellView;
    public final SceneGridFragment page;
    public final ResultCallback action;

    public ManagerRoleCallback(SceneView view, Scene scene, ViewGroup cellView, SceneGridFragment page, ResultCallback action) {
        this.view = view;
        this.scene = scene;
        this.cellView = cellView;
        this.page = page;
        this.action = action;
    }

    @Override
    public final void onResult(boolean granted) {
        action.onResult(granted && view.scene == scene && view.unitView == cellView);
    }
}
