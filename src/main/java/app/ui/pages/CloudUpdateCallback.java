/*
 * Handles the end of a cloud update for a NetworkUpdater page. It first closes any open dialog. On
 * failure it shows an error dialog with only an OK button. On success, a page still marked
 * updating shows a cancelable dialog, activates its host and starts a cloud connection that
 * reports to CloudConnectCallback. A page not marked updating goes straight to onSuccess.
 */
package app.ui.pages;

import app.model.CloudUpdateListener;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.R;

public final class CloudUpdateCallback implements CloudUpdateListener {
    public final NetworkUpdater page;

    @Override // app.model.CloudUpdateListener
    public final void onUpdated(boolean z) {
        NetworkUpdater networkUpdater = this.page;
        if (networkUpdater.dialog != null) {
            UiUtils.dismissDialog(networkUpdater.dialog);
            networkUpdater.dialog = null;
        }
        // The dialog field is cleared before either branch, so a new dialog never sits on top of
        // the old one.
        if (z) {
            Log2.log(networkUpdater + " openConnection");
            if (networkUpdater.updating) {
                networkUpdater.showDialog(R.string.msg_updatingChangesToNetwork, -1, R.string.btn_cancel, true, new CancelSyncClickListener(networkUpdater));
                networkUpdater.host.activate();
                UiUtils.connectCloud(networkUpdater.getCasa(), new CloudConnectCallback(networkUpdater), 1);
                return;
            }
            networkUpdater.onSuccess();
            return;
        }
        networkUpdater.showDialog(R.string.msg_failedToUpdateWithCloud, R.string.btn_ok, -1, false, new CloudFailureClickListener(networkUpdater));
    }

    public CloudUpdateCallback(NetworkUpdater networkUpdater) {
        this.page = networkUpdater;
    }
}
