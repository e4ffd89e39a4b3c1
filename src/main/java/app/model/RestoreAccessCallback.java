/*
 * Answers a restore-access request for the network with the user's decision and reports the
 * outcome through the stored callback. A refusal, or a network whose revision changed since this
 * handler was built, completes the restore as failed. A user who is not admin sees an
 * admin-required dialog whose listener takes over. Otherwise the network restores access.
 */
package app.model;

import veldenia.ambi.R;

import app.bluetooth.device.ResultCallback;
import app.util.UiUtils;

/**
 * Handles the user's answer to the request for restoring access.
 */
public final class RestoreAccessCallback implements CloudUpdateListener {
    public final app.core.model.Unit network;
    public final int revision;
    public final ResultCallback callback;

    public RestoreAccessCallback(app.core.model.Unit network, int revision, ResultCallback callback) {
        this.network = network;
        this.revision = revision;
        this.callback = callback;
    }

    @Override
    public final void onUpdated(boolean agree) {
        app.core.model.Unit network = this.network;
        int revision = this.revision;
        ResultCallback callback = this.callback;
        if (!agree) {
            network.completeRestore(callback, false);
            return;
        }
        // The captured revision must still match the network's, so an answer to an outdated
        // request only fails the restore.
        if (revision != network.revision) {
            network.completeRestore(callback, false);
            return;
        }
        if (!network.isAdmin()) {
            UiUtils.alertShowing = false;
            UiUtils.showDialog(network.domain.casa, "RestoreAccess1", R.string.network_restoreAccess_adminRequired,
                    R.string.btn_ok, new AdminRequiredListener(network, callback), -1, null);
            return;
        }
        network.restoreAccess(callback);
    }
}
