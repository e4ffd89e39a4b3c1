/*
 * OK button of the restore access prompt. It does no checking itself and calls
 * RestoreAccessCallback directly.
 */
package app.core.model;

import android.content.DialogInterface;

import app.bluetooth.device.ResultCallback;
import app.model.RestoreAccessCallback;

/**
 * The user agreed to restore access to the gateway. RestoreAccessCallback checks that the network
 * is unchanged and that the user is its administrator before restoring.
 */
public final class RestoreAccessOkListener implements DialogInterface.OnClickListener {
    public final Unit network;
    public final ResultCallback callback;

    public RestoreAccessOkListener(Unit network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The revision is read at click time, and onUpdated(true) is called by hand as if an
        // update had just succeeded.
        new RestoreAccessCallback(network, network.revision, callback).onUpdated(true);
    }
}
