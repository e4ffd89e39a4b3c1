package app.ui.pages;

/**
 * Optional party a unit grid page hands to the grids it hosts; no grid sets one yet.
 */
public interface UnitGridDelegate {
}
