/*
 * One link in a chain that syncs networks one after another: each finished sync hops to the UI
 * thread, stops that network's spinner and hands the remaining list back to the page.
 */
package app.ui.pages;

import app.cloud.FeedbackCallback;
import app.core.model.Unit;
import veldenia.ambi.ui.Casa;

import java.util.List;

/**
 * One network of the list's refresh has synced: its cell stops spinning and the next network is
 * synced.
 */
public final class SyncCompletionCallback implements FeedbackCallback {
    public final NetworkListPage page;
    public final Unit network;
    public final List<Unit> remaining;

    public SyncCompletionCallback(NetworkListPage page, Unit network, List<Unit> remaining) {
        this.page = page;
        this.network = network;
        this.remaining = remaining;
    }

    @Override
    public final void onFeedback(boolean success) {
        // success is ignored, so a failed sync still stops the spinner and the chain moves on to
        // the next network.
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.setNetworkSyncing(network, false);
                page.syncNetworks(remaining);
            }
        });
    }
}
