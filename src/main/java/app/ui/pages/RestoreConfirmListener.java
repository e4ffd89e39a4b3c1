/*
 * Dialog click handler that passes the network and history entry it was built with to
 * NetworkHistoryPage.restoreSnapshot.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.core.model.Unit;
import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;

/**
 * Restore confirmed despite the device mismatches: the snapshot is restored.
 */
public final class RestoreConfirmListener implements DialogInterface.OnClickListener {
    public final NetworkHistoryPage page;
    /**
     * The network and entry are fixed at construction, so the snapshot restored is the one the
     * warning was shown for, even if page.network changes while the dialog is open.
     */
    public final Unit network;
    public final NetworkHistoryEntry entry;

    public RestoreConfirmListener(NetworkHistoryPage page, Unit network, NetworkHistoryEntry entry) {
        this.page = page;
        this.network = network;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.page.restoreSnapshot(this.network, this.entry);
    }
}
