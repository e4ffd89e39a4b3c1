package app.ui.pages;

import veldenia.ambi.R;

import app.core.screens.more.setup.history.list.entries.SectionEntry;
import app.core.screens.more.setup.history.list.entries.DescriptionEntry;
import app.core.screens.more.setup.history.list.entries.NetworkHistoryEntry;
import app.core.ui.list.adapter.RendererAdapter;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Rebuilds the network history list from two ready-made collections: a backup section with a
 * create-backup action, the backups and an info line, followed by a snapshot section with the
 * snapshots and an info line. run replaces all adapter items at once.
 */
public final class NetworkHistoryUpdater implements Runnable {
    public final NetworkHistoryPage host;
    public final Collection backups;
    public final Collection snapshots;

    public NetworkHistoryUpdater(NetworkHistoryPage networkHistoryPage, Collection collection, Collection collection2) {
        this.host = networkHistoryPage;
        this.backups = collection;
        this.snapshots = collection2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NetworkHistoryPage networkHistoryPage = this.host;
        Collection collection = this.backups;
        Collection collection2 = this.snapshots;
        // Does nothing once the page is detached or before its adapter exists; getString on a
        // detached Fragment would throw.
        if (networkHistoryPage.isAdded() && networkHistoryPage.historyAdapter != null) {
            RendererAdapter historyAdapter = networkHistoryPage.historyAdapter;
            LinkedList linkedList = new LinkedList();
            linkedList.add(new SectionEntry(networkHistoryPage.getString(R.string.networkHistory_backup_header)));
            linkedList.add(new NetworkHistoryEntry(networkHistoryPage.getString(R.string.networkHistory_createBackup), new CreateBackupAction(networkHistoryPage)));
            // The collections are added as they are, so empty ones still leave both headers and
            // both info lines in place.
            linkedList.addAll(collection);
            linkedList.add(new DescriptionEntry(networkHistoryPage.getString(R.string.networkHistory_backupsInfo)));
            linkedList.add(new SectionEntry(networkHistoryPage.getString(R.string.networkHistory_snapshot_header)));
            linkedList.addAll(collection2);
            linkedList.add(new DescriptionEntry(networkHistoryPage.getString(R.string.networkHistory_snapshotInfo)));
            // The new list replaces all earlier items, so running again never duplicates entries.
            historyAdapter.setItems(linkedList);
        }
    }
}
