/*
 * Holds one weekday's manual-control times. It offers copy and value equality so that SignalInfo
 * can copy and compare its weekday lists.
 */
package app.model;

/**
 * Manual-control times of one weekday: the day runs from startTime to endTime (hours), and a
 * manual change holds dayTimeout minutes by day and nightTimeout minutes by night.
 */
public class WeekdayEntry {
    public Weekday weekday;
    public int startTime;
    public int endTime;
    public int dayTimeout;
    public int nightTimeout;

    public WeekdayEntry(Weekday weekday) {
        this.weekday = weekday;
        // A new entry defaults to a day from 7 to 22, with both timeouts at 0.
        startTime = 7;
        endTime = 22;
    }

    public WeekdayEntry copy() {
        WeekdayEntry e = new WeekdayEntry(weekday);
        e.startTime = startTime;
        e.endTime = endTime;
        e.dayTimeout = dayTimeout;
        e.nightTimeout = nightTimeout;
        return e;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WeekdayEntry)) {
            return false;
        }
        WeekdayEntry o = (WeekdayEntry) obj;
        // Two entries are equal only when the weekday and all four numbers match; hashCode uses
        // the same five values.
        return weekday == o.weekday && startTime == o.startTime && endTime == o.endTime && dayTimeout == o.dayTimeout
                && nightTimeout == o.nightTimeout;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(weekday, startTime, endTime, dayTimeout, nightTimeout);
    }
}
