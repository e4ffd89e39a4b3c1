package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK of the value dialog: the number typed in is applied to the control. Text that is not a number
 * changes nothing.
 */
public final class ValueEntryHandler implements DialogInterface.OnClickListener {
    public final FixtureControlView view;
    public final EditText input;

    public ValueEntryHandler(FixtureControlView view, EditText input) {
        this.view = view;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        float value;
        try {
            value = Float.parseFloat(this.input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return;
        }
        this.view.setLevelFromPixel(value);
    }
}
