/*
 * History row with a fixed label and listener. id and detail are left for the caller to fill in
 * after construction.
 */
package app.core.screens.more.setup.history.list.entries;

import android.view.View;

/**
 * A backup or snapshot of a network (id and date from the cloud), or an action row such as
 * "create backup". Selecting the row hands it to its listener.
 */
public class NetworkHistoryEntry implements HistoryEntry {
    public final String label;
    public final HistoryActionListener listener;
    public int id;
    public String detail;

    public NetworkHistoryEntry(String label, HistoryActionListener listener) {
        this.label = label;
        this.listener = listener;
    }

    /**
     * Implemented by whatever handles the row; it receives the entry and the view that was
     * selected.
     */
    public interface HistoryActionListener {
        void onEntrySelected(NetworkHistoryEntry entry, View view);
    }
}
