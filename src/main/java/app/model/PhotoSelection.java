/*
 * A cell whose units are a plain, editable list of the picked units, returned as it is rather than
 * copied.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The units picked on a photo or in the lamp grid, controlled together.
 */
public class PhotoSelection extends CellBase {
    public List<Unit> units = new ArrayList<>();

    @Override
    public List<Unit> getUnits() {
        return units;
    }
}
