/*
 * Stops the lamp's blinking when its rename dialog is cancelled.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * Cancel of the rename dialog shown while a lamp blinks: the blinking stops.
 */
public final class BlinkDialogCancelListener implements DialogInterface.OnClickListener {
    public final LampBlinker blinker;

    public BlinkDialogCancelListener(LampBlinker blinker) {
        this.blinker = blinker;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Stopping on cancel keeps the lamp from blinking after the dialog has closed.
        this.blinker.stopBlinking();
    }
}
