/*
 * Callback interface; its one method receives the chosen schedule.
 */
package app.ui.pages;

import app.model.TimeSchedule;

/**
 * Receives the time chosen on a TimePage when Done is pressed.
 */
public interface TimeSelectionListener {
    void onTimeSelected(TimeSchedule setting);
}
