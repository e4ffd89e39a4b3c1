/*
 * Weekdays in Calendar order, each with its Calendar number and its bit in a weekday set.
 */
package app.model;

import java.util.Calendar;

/**
 * Days in Calendar order from Sunday. mask is the day's bit in a weekday set (Sunday bit 0, so
 * 62 is Monday to Friday) and number its Calendar day number.
 */
public enum Weekday {
    TimeWeekdaySun(Calendar.SUNDAY),
    TimeWeekdayMon(Calendar.MONDAY),
    TimeWeekdayTue(Calendar.TUESDAY),
    TimeWeekdayWed(Calendar.WEDNESDAY),
    TimeWeekdayThu(Calendar.THURSDAY),
    TimeWeekdayFri(Calendar.FRIDAY),
    TimeWeekdaySat(Calendar.SATURDAY);

    public final int number;
    public final int mask;

    Weekday(int number) {
        this.number = number;
        // The bit follows the ordinal: Sunday is 1, Monday 2 and Saturday 64. number is always the
        // ordinal plus one.
        this.mask = 1 << ordinal();
    }

    public int getOffset() {
        return mask;
    }
}
