/*
 * Trims the queue of upgraded devices to the one now being added when the add dialog is cancelled.
 */
package app.ui.pages;

import android.content.DialogInterface;

import java.util.List;

/**
 * Cancel of the add-upgraded-devices dialog: only the device being added stays queued, so adding
 * stops once its result is in.
 */
public final class CancelAddListener implements DialogInterface.OnClickListener {
    public final List devices;

    public CancelAddListener(List devices) {
        this.devices = devices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (devices.size() > 1) {
            // subList shares storage with the list, so clearing it removes those entries from the
            // list itself: [a, b, c] becomes [a]. A list of zero or one entries is left alone.
            devices.subList(1, devices.size()).clear();
        }
    }
}
