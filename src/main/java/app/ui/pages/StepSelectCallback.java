/*
 * Appends every Scene in a selection to the page's animation steps, then redraws the page once
 * after all of them are added.
 */
package app.ui.pages;

import app.model.Displayable;
import app.model.Scene;

import java.util.ArrayList;

/**
 * Scenes picked as new steps of an animation: each is appended with the last step's duration and
 * the step list is shown again.
 */
public final class StepSelectCallback implements SelectionCallback {
    public final SceneSettingsPage page;

    public StepSelectCallback(SceneSettingsPage page) {
        this.page = page;
    }

    @Override
    public void onSelectionChanged(ArrayList<Displayable> result) {
        // A null or empty selection adds nothing and also skips the redraw.
        if (result == null || result.isEmpty()) {
            return;
        }
        for (Displayable item : result) {
            // Items that are not a Scene are skipped without notice.
            if (item instanceof Scene) {
                page.addStep((Scene) item, page.getLastStepFade());
            }
        }
        page.onPopupLayoutChanged();
    }
}
