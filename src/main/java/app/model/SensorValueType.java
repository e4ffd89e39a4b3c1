/*
 * Float or integer display of a sensor value, indexed by ordinal.
 */
package app.model;

/**
 * How a sensor control's value is shown.
 */
public enum SensorValueType {
    SensorValueTypeFloat,
    SensorValueTypeInteger;

    public static final SensorValueType[] VALUES = values();
}
