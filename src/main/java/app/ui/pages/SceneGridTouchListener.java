/*
 * Touch listener on the grid that clears the touch state of every SceneView when a gesture ends.
 */
package app.ui.pages;

import android.view.MotionEvent;
import android.view.View;

import veldenia.ambi.ui.Casa;

/**
 * Touches on the scene grid itself: when a finger that was dimming a scene lifts outside it, that
 * scene's dimmer is put away. The grid keeps scrolling.
 */
public final class SceneGridTouchListener implements View.OnTouchListener {
    public final SceneGridFragment page;

    public SceneGridTouchListener(SceneGridFragment page) {
        this.page = page;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // Only the end of a gesture acts; down and move events pass straight through.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            for (SceneView item : page.getItemViews()) {
                item.touchActive = false;
                // hideDimmer is called once for each item that holds a dimmer, and the field is
                // cleared so a later event does not hide it again.
                if (item.dimmer != null) {
                    Casa.instance.mainUi.hideDimmer();
                    item.dimmer = null;
                }
            }
        }
        // Returning false leaves the event unconsumed, so the grid's own handling still runs.
        return false;
    }
}
