/*
 * Dialog click handler that removes the unit a UnitView shows, using the unit's session.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.model.Unit;

/**
 * "Yes" in the remove-lamp alert: the lamp leaves its network.
 */
public final class RemoveUnitListener implements DialogInterface.OnClickListener {
    public final UnitView view;

    public RemoveUnitListener(UnitView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The unit is read at click time, and a view with no unit makes the click do nothing.
        Unit unit = view.unit;
        if (unit != null) {
            unit.session.removeUnit(unit);
        }
    }
}
