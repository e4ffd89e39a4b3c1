/*
 * Bound to one scene settings page, the condition being edited and the view that opened the
 * picker. onSelectionChanged turns the picked scene into a conditional SceneRef step and redraws
 * the page's condition list, which it finds through the view's grandparent.
 */
package app.ui.pages;

import android.view.View;
import android.view.ViewGroup;

import app.model.Displayable;
import app.model.Scene;
import app.model.SceneCondition;
import app.model.SceneRef;
import app.model.SceneType;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Adds a single picked scene as a conditional step and rebuilds the condition list.
 */
public final class SceneConditionAdder implements SelectionCallback {
    public final SceneSettingsPage page;
    public final SceneCondition condition;
    public final View view;

    public SceneConditionAdder(SceneSettingsPage page, SceneCondition condition, View view) {
        this.page = page;
        this.condition = condition;
        this.view = view;
    }

    @Override // app.ui.pages.SelectionCallback
    public final void onSelectionChanged(ArrayList<Displayable> list) {
        SceneSettingsPage sceneSettingsPage = this.page;
        SceneCondition sceneCondition = this.condition;
        View view = this.view;
        Objects.requireNonNull(sceneSettingsPage);
        // A null or empty selection, more than one item, or a non-Scene item is ignored silently.
        if (list != null && list.size() == 1 && (list.get(0) instanceof Scene)) {
            Scene scene = (Scene) list.get(0);
            SceneRef sceneRef = new SceneRef(Casa.instance, scene);
            // Every step added here is conditional with a duration of 10.
            sceneRef.levelCurve = SceneType.SceneTypeConditional;
            sceneRef.duration = 10;
            List steps = sceneCondition.getSteps();
            steps.add(sceneRef);
            // Writing the list back with setSteps keeps the change whether or not getSteps
            // returned the condition's own list.
            sceneCondition.setSteps(steps);
            // The list container is found two levels above the view, so the view must sit at that
            // depth within the condition section.
            sceneSettingsPage.rebuildConditionSteps((ViewGroup) ((View) view.getParent().getParent()).findViewById(R.id.scene_setting_condition_list));
        }
    }
}
