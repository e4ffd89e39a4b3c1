/*
 * Single-method callback through which the graph editor hands back the edited ControlPointGraph.
 */
package app.ui.pages;

import app.model.ControlPointGraph;

/**
 * Told by the graph editor when Done copies the edited points into the curve.
 */
public interface GraphEditListener {
    void onGraphEdited(ControlPointGraph graph);
}
