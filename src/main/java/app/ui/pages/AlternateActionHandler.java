package app.ui.pages;

import app.model.Cell;

/**
 * Unit picker of a push button that sets a lamp's colour temperature: only lamps with a colour
 * temperature, in Kelvin or as a white colour balance, are offered.
 */
public final class AlternateActionHandler implements CellFilter {
    public static final AlternateActionHandler INSTANCE = new AlternateActionHandler();

    @Override
    public boolean accepts(Cell cell) {
        return cell.unit != null && cell.unit.isLuminaire() && (cell.unit.getKelvinRange(null) || cell.unit.hasThermostat());
    }
}
