/*
 * Callback interface with two empty default methods, so an implementation overrides only the
 * report its page sends, and the other call does nothing.
 */
package app.ui.pages;

import app.model.Displayable;
import app.model.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a picking page: the scene selector reports the chosen items, the sensor list the
 * chosen sensors. A callback implements the one its page reports.
 */
public interface SelectionCallback {
    default void onSelectionChanged(ArrayList<Displayable> result) {
    }

    default void onSelected(List<Unit> sensors) {
    }
}
