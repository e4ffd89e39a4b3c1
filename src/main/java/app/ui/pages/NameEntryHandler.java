/*
 * A unit on the view takes priority: it becomes the only target and units is ignored. Otherwise
 * units is used, and a null list saves nothing. Each target gets the name under 0, and the alias
 * under 256 only while the alias field is visible. The label text is then recomputed from the
 * stored labels, not copied from the input.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.model.Unit;

import java.util.Collections;
import java.util.List;

/**
 * OK of the name dialog: the control's label is stored on the unit, or on every unit of the
 * fixture, together with the button alias when that field is shown. An empty name clears the
 * label, so the control's own name shows again.
 */
public final class NameEntryHandler implements DialogInterface.OnClickListener {
    public final FixtureControlView view;
    public final EditText nameInput;
    public final EditText aliasInput;
    public final List<Unit> units;
    public final TextView label;

    public NameEntryHandler(FixtureControlView view, EditText nameInput, EditText aliasInput, List<Unit> units, TextView label) {
        this.view = view;
        this.nameInput = nameInput;
        this.aliasInput = aliasInput;
        this.units = units;
        this.label = label;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FixtureControlView view = this.view;
        String name = this.nameInput.getText().toString().trim();
        List<Unit> targets = view.unit != null ? Collections.singletonList(view.unit) : this.units;
        if (targets == null) {
            return;
        }
        for (Unit unit : targets) {
            unit.setLabel(name, view.control, 0);
            if (this.aliasInput.getVisibility() == View.VISIBLE) {
                // The alias is trimmed and stored even when empty, like the name.
                unit.setLabel(this.aliasInput.getText().toString().trim(), view.control, 256);
            }
        }
        // For a single unit, labelOr falls back to a name built from the control's type. For
        // several units, commonLabel reads label 0 across the targets and falls back to the
        // control's title.
        this.label.setText(view.unit != null
                ? view.unit.labelOr(view.control, 0, new Unit.TypeRef(view.control))
                : Unit.commonLabel(view.control, targets, 0, view.control.getTitle()));
    }
}
