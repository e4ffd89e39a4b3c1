/*
 * A shared, stateless dialog button listener whose onClick does nothing, so the button only lets
 * the dialog close; INSTANCE can be reused everywhere.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the dialog (the dialog closes itself on any button).
 */
public final class NoOpListener implements DialogInterface.OnClickListener {
    public static final NoOpListener INSTANCE = new NoOpListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
