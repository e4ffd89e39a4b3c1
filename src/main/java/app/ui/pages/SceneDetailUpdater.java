/*
 * Takes a value from a progress-style control and stores it as the scene step's duration. It then
 * re-renders that step's detail text in the given row view and refreshes the scene editor's
 * toolbar.
 */
package app.ui.pages;

import android.view.View;
import android.widget.TextView;

import app.model.SceneRef;
import veldenia.ambi.R;

public final class SceneDetailUpdater implements ValueCallback {
    public final SceneSettingsPage page;
    public final SceneRef item;
    public final View view;

    public SceneDetailUpdater(SceneSettingsPage page, SceneRef item, View view) {
        this.page = page;
        this.item = item;
        this.view = view;
    }

    @Override
    public final void onValueSet(int progress) {
        SceneSettingsPage p = this.page;
        SceneRef i = this.item;
        View v = this.view;
        i.duration = progress;
        p.bindStepDetail(i, (TextView) v.findViewById(R.id.scene_list_item_detail));
        p.sceneEditor.updateToolbar(p.getActionBarController());
    }
}
