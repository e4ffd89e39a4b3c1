/*
 * Handles the OK button of the alert for a network turned Private. It sends a DELETE for the
 * network's cloud entry with the network's session, and only after a successful reply does it
 * apply the page's edits and keep the network local.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.KeyStore;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

/**
 * OK in the "network will be removed from the cloud" alert of a network turned Private: the cloud
 * copy is deleted, then the edits are applied and the network is kept on this device only.
 */
public final class RemoveFromCloudAction implements DialogInterface.OnClickListener {
    public final NetworkPage page;

    public RemoveFromCloudAction(NetworkPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Unit network = page.network;
        // The cloud path is built from the current id, which is cleared further down once the
        // delete succeeds.
        String path = "network/" + network.id;
        Casa.instance.cloudConnector.sendRequest(path, "removeNetwork " + path + ": ", network.session, true, "DELETE", null,
                CloudConnector.ResponseFormat.JsonObject, new ResultCallback() {
                    @Override
                    public void onResult(final ResultCode result, Object data) {
                        // The reply is handled on the UI thread because it shows a dialog or
                        // changes the page.
                        Casa.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any result other than ResultOk shows the failure dialog and
                                // returns, leaving the network and the page unchanged.
                                if (result != ResultCode.ResultOk) {
                                    UiUtils.showDialog(Casa.instance, "removeNetworkFailed", R.string.msg_failedToUpdateWithCloud, R.string.btn_ok, null, -1, null);
                                    return;
                                }
                                // The edits are applied before the id is cleared, and the key
                                // store is attached only when the page has one.
                                page.applyChanges();
                                KeyStore keyStore = page.keyList;
                                if (keyStore != null) {
                                    keyStore.attach();
                                }
                                // With no id, the network is treated as local from now on;
                                // RemoveNetworkClickListener, for example, then deletes it without
                                // a cloud request.
                                network.id = null;
                                network.saveConfig();
                                // finishCreate runs only after the config with the cleared id has
                                // been saved.
                                page.finishCreate();
                            }
                        });
                    }
                });
    }
}
