/*
 * Read side of a grid for its adapter: cells, mode, scene, selection, owning page and delegate;
 * the drop position during a drag is the one value the adapter can also write back.
 */
package app.ui.pages;

import android.widget.GridView;

import app.model.Cell;
import app.model.Scene;
import app.model.Unit;
import veldenia.ambi.ui.Casa;

import java.util.List;

/**
 * What a UnitGridAdapter reads from the grid it fills: a grid page, or a group cell showing its
 * members in an inner grid.
 */
public interface UnitGridHost {
    List<Cell> getVisibleUnits();

    UnitViewMode getViewMode();

    UnitGridPage getGridPage();

    Scene getScene();

    GridView getGridView();

    Casa getCasa();

    CellFilter getActionHandler();

    UnitGridDelegate getDelegate();

    boolean isSelected(Cell cell);

    Unit getSelectedUnit();

    int getDropPosition();

    void setDropPosition(int position);
}
