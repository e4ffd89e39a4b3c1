/*
 * Result callback for a scene level change in an EventPage list. When the scene level now differs
 * from the brightness captured at creation, it redraws the row's percentage, marks the page as
 * changed and updates its done button.
 */
package app.ui.pages;

import android.view.View;
import android.widget.TextView;

import veldenia.ambi.R;

import app.bluetooth.device.ResultCallback;
import app.model.SceneRef;

public final class SceneDetailCallback implements ResultCallback {
    public final float brightness;
    public final View itemView;
    public final EventPage listPage;
    public final SceneRef scene;

    public SceneDetailCallback(EventPage listPage2, float brightness2, SceneRef scene2, View itemView2) {
        this.listPage = listPage2;
        this.brightness = brightness2;
        this.scene = scene2;
        this.itemView = itemView2;
    }

    @Override
    public final void onResult(boolean ignored) {
        // The result flag is ignored, and an unchanged level leaves the page untouched.
        if (this.brightness != this.scene.level) {
            this.listPage.showPercent(this.scene, (TextView) this.itemView.findViewById(R.id.scene_list_item_detail));
            this.listPage.changed = true;
            this.listPage.updateDoneButton();
        }
    }
}
