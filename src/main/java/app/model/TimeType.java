/*
 * Kinds of schedule time, read and written by ordinal, so the order must stay fixed.
 */
package app.model;

/**
 * Stored by ordinal (TimeSchedule): 0 clock time, 1 offset to sunrise, 2 offset to sunset.
 */
public enum TimeType {
    TimeTypeHourMinute,
    TimeTypeSunrise,
    TimeTypeSunset;

    public static final TimeType[] VALUES = values();
}
