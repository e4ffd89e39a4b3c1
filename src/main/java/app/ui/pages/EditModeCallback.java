/*
 * On a granted check, puts a SceneGridFragment into edit mode, clears its scene cache, shows
 * controls on each visible cell and refreshes dragging. Without a grid view or an adapter, the
 * fragment is dismissed instead.
 */
package app.ui.pages;

import android.view.View;

import app.bluetooth.device.ResultCallback;

/**
 * Answer to the manager check of the scene grid's edit button: the grid and its cells enter edit
 * mode.
 */
public final class EditModeCallback implements ResultCallback {
    public final SceneGridFragment page;

    public EditModeCallback(SceneGridFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        page.editMode = true;
        page.updateActionButtons();
        // Edit mode lists hidden scenes too, so the cached list is dropped.
        page.scenes = null;
        if (page.gridView == null || page.adapter == null) {
            // The flags are already set when the fragment closes here, because its cells cannot be
            // updated.
            page.dismiss();
            return;
        }
        for (int i = 0; i < page.gridView.getChildCount(); i++) {
            View child = page.gridView.getChildAt(i);
            // Only current child views are visited; fromView gives null for children that are not
            // scene cells, and those are skipped.
            SceneView scene = SceneView.fromView(child);
            if (scene != null) {
                scene.showControls();
            }
        }
        // updateDrag with null runs last, after every cell shows its controls.
        page.updateDrag(null);
    }
}
