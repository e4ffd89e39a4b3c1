package app.ui.pages;

import app.model.Unit;

/**
 * A list that redraws the row of a switch whose state changed.
 */
public interface SwitchStateListener {
    void refreshSensorView(Unit unit);
}
