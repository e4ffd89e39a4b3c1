/*
 * Dialog click handler that renames a lamp from an EditText and then tells a LampBlinker to stop,
 * whichever button index arrives.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.model.Unit;

/**
 * OK of the blinking dialog: the lamp takes the name typed in, and the blinking stops. An empty
 * name keeps the old one.
 */
public final class RenameLampListener implements DialogInterface.OnClickListener {
    public final LampBlinker blinker;
    public final EditText input;
    public final Unit lamp;

    public RenameLampListener(LampBlinker blinker, EditText input, Unit lamp) {
        this.blinker = blinker;
        this.input = input;
        this.lamp = lamp;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The text is trimmed first, so input of only spaces counts as empty: "  " becomes "" and
        // the old name is kept.
        String name = this.input.getText().toString().trim();
        if (!name.isEmpty()) {
            this.lamp.setName(name);
        }
        // Runs even when the name is unchanged, so the blinking always ends with the dialog.
        this.blinker.stopBlinking();
    }
}
