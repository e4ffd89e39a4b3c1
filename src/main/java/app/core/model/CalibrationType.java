/*
 * Calibration kinds for unit sensors; daylight is the only one.
 */
package app.core.model;

/**
 * What a unit's sensor calibration measures; sent as the ordinal with the measured value.
 */
public enum CalibrationType {
    CalibrationTypeDaylight
}
