package app.core.screens.more.setup.history.list.entries;

/**
 * A row of the network history list.
 */
public interface HistoryEntry {
}
