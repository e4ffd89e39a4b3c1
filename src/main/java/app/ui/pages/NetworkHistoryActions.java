/*
 * Listens for entry selections on a NetworkHistoryPage and opens an action menu for the chosen
 * entry.
 */
package app.ui.pages;

import android.view.View;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;

import java.util.Objects;

public final class NetworkHistoryActions implements NetworkHistoryEntry.HistoryActionListener {
    public final NetworkHistoryPage page;

    public NetworkHistoryActions(NetworkHistoryPage networkHistoryPage) {
        this.page = networkHistoryPage;
    }

    /**
     * The menu title joins label and detail with a colon, and both items hand the page and the
     * entry to their callbacks; the menu is anchored to the tapped view. requireNonNull throws
     * before any menu is built if the page is null.
     */
    @Override
    public final void onEntrySelected(NetworkHistoryEntry networkHistoryEntry, View view) {
        NetworkHistoryPage networkHistoryPage = this.page;
        int i2 = NetworkHistoryPage.DEFAULT_MODE;
        Objects.requireNonNull(networkHistoryPage);
        ActionMenuDialog createMenu = ActionMenuDialog.createMenu(Casa.instance, networkHistoryEntry.label + ": " + networkHistoryEntry.detail);
        createMenu.addItem(R.string.networkHistory_restoreRestore, new RestoreCallback(networkHistoryPage, networkHistoryEntry));
        createMenu.addItem(R.string.networkHistory_restoreView, new ViewHistoryCallback(networkHistoryPage, networkHistoryEntry));
        createMenu.showMenu(networkHistoryPage, "SelectNetworkAction", view);
    }
}
