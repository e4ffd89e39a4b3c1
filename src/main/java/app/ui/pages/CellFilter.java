/*
 * Filter that picking grids apply to unit cells.
 */
package app.ui.pages;

import app.model.Cell;

/**
 * Decides which unit cells a picking grid offers; the others are hidden.
 */
public interface CellFilter {
    /**
     * Returns true to offer the cell.
     */
    boolean accepts(Cell cell);
}
