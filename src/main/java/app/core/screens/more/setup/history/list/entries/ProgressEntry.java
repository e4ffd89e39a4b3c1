package app.core.screens.more.setup.history.list.entries;

/**
 * The row shown while the history is loading.
 */
public class ProgressEntry implements HistoryEntry {
}
