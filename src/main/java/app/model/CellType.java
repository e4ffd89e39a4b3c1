/*
 * Kinds of lamp grid cell. They are stored by ordinal, so reordering the constants would misread
 * saved grids.
 */
package app.model;

/**
 * Kind of a cell in the lamp grid. Stored by ordinal (Cell toJson/readJson): 0 root, 1 unit,
 * 2 group, 3 all units, 4 nearby units.
 */
public enum CellType {
    CellTypeRoot,
    CellTypeUnit,
    CellTypeGroup,
    CellTypeAllUnits,
    CellTypeNearbyUnits
}
