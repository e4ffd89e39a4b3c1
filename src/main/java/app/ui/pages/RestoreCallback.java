/*
 * Click handler of a history entry's restore item. It asks the cloud connector to resolve the
 * devices for that entry and hands the answer to a ConflictCallback built for the same page,
 * network and entry.
 */
package app.ui.pages;

import android.view.View;

import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;
import veldenia.ambi.ui.Casa;

/**
 * "Restore" in a history entry's menu: the server first reports which devices differ, and
 * ConflictCallback then warns or restores.
 */
public final class RestoreCallback implements View.OnClickListener {
    public final NetworkHistoryPage page;
    public final NetworkHistoryEntry entry;

    public RestoreCallback(NetworkHistoryPage page, NetworkHistoryEntry entry) {
        this.page = page;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        // The action is sent as the enum's ordinal, so reordering RestoreAction changes the number
        // sent.
        Casa.instance.cloudConnector.networkRestoreResolve(page.network, entry.id, NetworkHistoryPage.RestoreAction.ActionResolveDevices.ordinal(),
                new ConflictCallback(page, page.network, entry));
    }
}
