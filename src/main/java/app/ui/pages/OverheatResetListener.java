/*
 * Handles the confirm button of the overheat alert. When the unit's fixture type has a preset
 * control and the unit has a state, a copy of that state gets 0 written through the control and is
 * applied to the unit.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.model.ControlGroup;
import app.model.OverheatControl;
import app.model.Unit;

/**
 * "Yes" in the was-overheated alert: the lamp's temperature status is set back to normal.
 */
public final class OverheatResetListener implements DialogInterface.OnClickListener {
    public final UnitView view;

    public OverheatResetListener(UnitView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Unit unit = view.unit;
        if (unit == null) {
            // A view with no unit does nothing, not even a refresh.
            return;
        }
        OverheatControl control = unit.fixtureType.presetControl;
        ControlGroup current = unit.getState();
        if (control != null && current != null) {
            // The value is written into a copy, so the group returned by getState only changes
            // through applyState.
            ControlGroup state = current.copy();
            control.writeValue(0, state);
            unit.applyState(state, null);
        }
        // The view refreshes in every case once a unit exists, even without a control or state.
        view.refreshView();
    }
}
