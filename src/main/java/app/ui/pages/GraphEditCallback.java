/*
 * Takes an edited curve as the page's selected curve and redraws the graph.
 */
package app.ui.pages;

import app.model.ControlPointGraph;

/**
 * Shows the edited circadian curve and writes it back into the selected profile.
 */
public final class GraphEditCallback implements GraphEditListener {
    public final CircadianSettingsPage page;

    public GraphEditCallback(CircadianSettingsPage page) {
        this.page = page;
    }

    @Override
    public final void onGraphEdited(ControlPointGraph graph) {
        // The curve is set before updateGraph, so the redraw uses it.
        this.page.selectedCurve = graph;
        this.page.updateGraph();
    }
}
