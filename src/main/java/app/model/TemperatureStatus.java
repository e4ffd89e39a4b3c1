/*
 * Overheat states in a fixed order; an indicator value of 0, 1 or 2 selects one.
 */
package app.model;

/**
 * The overheat indicator value indexes ALL.
 */
public enum TemperatureStatus {
    TemperatureStatusNormal,
    TemperatureStatusIsHot,
    TemperatureStatusIsOverheated;

    public static final TemperatureStatus[] ALL = values();
}
