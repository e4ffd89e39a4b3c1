/*
 * Stops the lamp's blinking when its "cannot rename" message is cancelled.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * Cancel of the blinking message of a lamp that can not be renamed: the blinking stops.
 */
public final class BlinkCancelListener implements DialogInterface.OnClickListener {
    public final LampBlinker blinker;

    public BlinkCancelListener(LampBlinker blinker) {
        this.blinker = blinker;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog is not used here; only the blinker is told to stop.
        this.blinker.stopBlinking();
    }
}
