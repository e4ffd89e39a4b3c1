/*
 * History row holding only text, set once at construction.
 */
package app.core.screens.more.setup.history.list.entries;

/**
 * An explanatory text row.
 */
public class DescriptionEntry implements HistoryEntry {
    public final String text;

    public DescriptionEntry(String text) {
        this.text = text;
    }
}
