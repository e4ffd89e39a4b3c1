/*
 * Callback handed out with a scene row. Whatever result arrives, it asks SceneSettingsPage to
 * rebind that row's detail text for its SceneRef.
 */
package app.ui.pages;

import android.view.View;
import android.widget.TextView;

import app.bluetooth.device.ResultCallback;
import app.model.SceneRef;

import veldenia.ambi.R;

public final class SceneItemCallback implements ResultCallback {
    public final SceneSettingsPage sceneList;
    public final SceneRef item;
    public final View itemView;

    @Override
    public final void onResult(boolean success) {
        // The success flag is not consulted; the detail is refreshed for both outcomes.
        this.sceneList.bindStepDetail(this.item, (TextView) this.itemView.findViewById(R.id.scene_list_item_detail));
    }

    public SceneItemCallback(SceneSettingsPage sceneSettingsPage, SceneRef ref, View view) {
        this.sceneList = sceneSettingsPage;
        this.item = ref;
        this.itemView = view;
    }
}
