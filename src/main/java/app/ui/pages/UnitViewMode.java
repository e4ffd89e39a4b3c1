/*
 * Mode constants for a unit grid, read through UnitGridHost.getViewMode; any code that follows the
 * toolbar order depends on the constants staying in this order.
 */
package app.ui.pages;

/**
 * What a unit grid is doing: showing and controlling, picking one unit, editing, or picking
 * several (for a scene, or from the root for a new group). The order is the one the devices
 * screen's toolbar follows.
 */
public enum UnitViewMode {
    UnitViewModeNormal,
    UnitViewModeSelectSingle,
    UnitViewModeEdit,
    UnitViewModeSelectMultiple,
    UnitViewModeSelectMultipleFromRoot
}
