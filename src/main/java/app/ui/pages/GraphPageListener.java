/*
 * Stores an edited curve on the DaylightSettingsPage, binding the scene again first when it is
 * missing. It then redraws the graph and the labels.
 */
package app.ui.pages;

import app.model.ControlPointGraph;

/**
 * Takes the edited daylight curve into the page; redrawing saves it to the scene.
 */
public final class GraphPageListener implements GraphEditListener {
    public final DaylightSettingsPage page;

    public GraphPageListener(DaylightSettingsPage page) {
        this.page = page;
    }

    @Override
    public final void onGraphEdited(ControlPointGraph graph) {
        // On a phone the page gave its view and scene up to the picker: it is bound again first.
        if (this.page.scene == null) {
            this.page.bindScene(this.page.parentPage2);
        }
        // The curve is assigned after the scene is bound, so redrawGraph has a scene to save it
        // to.
        this.page.curve = graph;
        this.page.redrawGraph();
        // The graph type decides which rows updateLabels shows.
        this.page.updateLabels();
    }
}
