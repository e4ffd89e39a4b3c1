/*
 * Handles a tap on "View" for one history entry. It sends a GET for that entry through the cloud
 * connector with the network's session, and NetworkPreviewCallback shows the returned state.
 */
package app.ui.pages;

import android.view.View;

import app.core.model.Unit;
import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

/**
 * "View" in a history entry's menu: fetches that state of the network and shows it as a preview.
 */
public final class ViewHistoryCallback implements View.OnClickListener {
    public final NetworkHistoryPage page;
    public final NetworkHistoryEntry entry;

    public ViewHistoryCallback(NetworkHistoryPage page, NetworkHistoryEntry entry) {
        this.page = page;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        Unit network = page.network;
        // For example, network id 7 and entry id 3 give network/7/history/3; the same path also
        // goes into the log prefix.
        String path = "network/" + network.id + "/history/" + entry.id;
        Casa.instance.cloudConnector.sendRequest(path, "retrieveNetworkHistoryEntry " + path + ": ", network.session, true,
                "GET", null, CloudConnector.ResponseFormat.JsonObject, new NetworkPreviewCallback(page, network));
    }
}
