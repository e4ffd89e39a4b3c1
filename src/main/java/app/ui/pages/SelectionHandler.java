/*
 * Callback for picks in a unit grid; deselection has an empty default, so handlers that only add
 * units need not implement it.
 */
package app.ui.pages;

import app.model.Unit;

/**
 * Receives the units picked and unpicked in a unit grid: the grid page that asked for a unit, a
 * scene being edited, a photo gaining a lamp.
 */
public interface SelectionHandler {
    void unitSelected(Unit unit);

    default void unitDeselected(Unit unit) {
    }
}
