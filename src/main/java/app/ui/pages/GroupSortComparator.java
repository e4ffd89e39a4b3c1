/*
 * One shared, stateless instance orders group cells with String.CASE_INSENSITIVE_ORDER. A null
 * name compares as the empty string, so unnamed groups sort before every named one.
 */
package app.ui.pages;

import app.model.Cell;

import java.util.Comparator;

/**
 * Groups of the pairing wizard in alphabetical order, ignoring case.
 */
public final class GroupSortComparator implements Comparator<Cell> {
    public static final GroupSortComparator INSTANCE = new GroupSortComparator();

    @Override
    public int compare(Cell a, Cell b) {
        return String.CASE_INSENSITIVE_ORDER.compare(a.name != null ? a.name : "", b.name != null ? b.name : "");
    }
}
