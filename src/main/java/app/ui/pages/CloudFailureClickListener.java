/*
 * Reports the pending cloud update to the shared NetworkUpdater as failed when the dialog button
 * is pressed, whichever button index arrives.
 */
package app.ui.pages;

import android.content.DialogInterface;

/**
 * OK of the "failed to update with cloud" message: the update ends as failed.
 */
public final class CloudFailureClickListener implements DialogInterface.OnClickListener {
    public final NetworkUpdater updater;

    public CloudFailureClickListener(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.updater.onFailure();
    }
}
