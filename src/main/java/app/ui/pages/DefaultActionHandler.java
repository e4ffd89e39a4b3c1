/*
 * A single shared, stateless filter that accepts a cell only when its unit exists, is a luminaire
 * and reports hasVertical.
 */
package app.ui.pages;

import app.model.Cell;

/**
 * Unit picker of a push button that controls a lamp: only dimmable lamps are offered.
 */
public final class DefaultActionHandler implements CellFilter {
    public static final DefaultActionHandler INSTANCE = new DefaultActionHandler();

    @Override
    public boolean accepts(Cell cell) {
        return cell.unit != null && cell.unit.isLuminaire() && cell.unit.hasVertical();
    }
}
