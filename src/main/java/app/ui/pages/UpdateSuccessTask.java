package app.ui.pages;

import app.util.UiUtils;

/**
 * Ends a successful network update: the progress dialog goes and the listener hears true.
 */
public final class UpdateSuccessTask implements Runnable {
    public final NetworkUpdater updater;

    public UpdateSuccessTask(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        UiUtils.dismissDialog(updater.dialog);
        updater.dialog = null;
        updater.updating = false;
        if (updater.cloudUpdateListener != null) {
            updater.cloudUpdateListener.onUpdated(true);
        }
    }
}
