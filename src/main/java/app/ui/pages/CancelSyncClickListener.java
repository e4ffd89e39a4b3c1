/*
 * Ends a network update as failed when the user cancels the sync.
 */
package app.ui.pages;

import android.content.DialogInterface;

import veldenia.ambi.ui.Casa;

/**
 * Cancel while the changes go to the network: pending cloud requests are dropped and the update
 * ends as failed.
 */
public final class CancelSyncClickListener implements DialogInterface.OnClickListener {
    public final NetworkUpdater updater;

    public CancelSyncClickListener(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Pending requests are cancelled first, so their answers do not arrive at an updater that
        // has already failed.
        Casa.instance.cloudConnector.cancelPendingRequests();
        this.updater.onFailure();
    }
}
