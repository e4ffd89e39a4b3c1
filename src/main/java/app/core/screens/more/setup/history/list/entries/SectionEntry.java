/*
 * A list entry that carries only a header title, fixed once the entry is made.
 */
package app.core.screens.more.setup.history.list.entries;

/**
 * A section header row.
 */
public class SectionEntry implements HistoryEntry {
    public final String title;

    public SectionEntry(String title) {
        this.title = title;
    }
}
