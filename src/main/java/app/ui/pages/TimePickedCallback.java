/*
 * Writes the picked schedule into the scene condition, then has the static bindTimeValue refresh
 * the given row view.
 */
package app.ui.pages;

import android.view.View;

import app.model.SceneCondition;
import app.model.TimeSchedule;

/**
 * Time picked for a scene condition: it becomes the condition's schedule and its row shows it.
 */
public final class TimePickedCallback implements TimeSelectionListener {
    public final SceneCondition condition;
    public final View view;

    public TimePickedCallback(SceneCondition condition, View view) {
        this.condition = condition;
        this.view = view;
    }

    @Override
    public void onTimeSelected(TimeSchedule setting) {
        condition.schedule = setting;
        SceneSettingsPage.bindTimeValue(view);
    }
}
