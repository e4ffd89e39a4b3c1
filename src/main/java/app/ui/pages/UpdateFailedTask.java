package app.ui.pages;

import app.util.UiUtils;

/**
 * Ends a failed network update: the progress dialog goes, uncommitted key edits are rolled back
 * and the listener hears false.
 */
public final class UpdateFailedTask implements Runnable {
    public final NetworkUpdater updater;

    public UpdateFailedTask(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        UiUtils.dismissDialog(updater.dialog);
        updater.dialog = null;
        updater.updating = false;
        if (updater.keyStore != null && updater.keyStore.changed) {
            updater.keyStore.rollback();
        }
        if (updater.cloudUpdateListener != null) {
            updater.cloudUpdateListener.onUpdated(false);
        }
    }
}
