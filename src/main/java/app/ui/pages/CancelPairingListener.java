/*
 * Stops the pairing when its progress dialog is cancelled.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * Cancel in the pairing progress dialog: the pairing stops and the timer with it.
 */
public final class CancelPairingListener implements DialogInterface.OnClickListener {
    public final PairingPage page;

    public CancelPairingListener(PairingPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cancelled flag is set before the timer stops.
        page.cancelled = true;
        page.stopRefreshTimer();
        // The stored dialog is dropped because it is closing.
        page.pairingDialog = null;
    }
}
