/*
 * Names the three date rules a schedule can use.
 */
package app.model;

/**
 * Stored by ordinal (TimeSchedule): 0 weekdays, 1 a single date, 2 after a time span.
 */
public enum DateType {
    DateTypeWeekdays,
    DateTypeDate,
    DateTypeAfter;

    /**
     * Cached because values() builds a new array on each call; index it with a stored ordinal.
     */
    public static final DateType[] VALUES = values();
}
