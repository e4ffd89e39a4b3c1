/*
 * Describes when something runs: either a weekday mask or a calendar date, combined with either a
 * clock time or a signed minute offset, with dateType and timeType choosing which fields count.
 * The schedule is shown as text through describe and formatTime, stored as JSON through toJson and
 * fromJson, and packed into one 32-bit value by encode using packBits. toJson, fromJson and encode
 * only handle the fields the current types select, while copy and equals cover them all.
 */
package app.model;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.Log2;
import app.util.UiUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSchedule {
    /**
     * All seven low bits set, one per weekday; describe shows this value as every day.
     */
    public static final int ALL_DAYS_MASK = 127;
    /**
     * Binary 0111110, the value describe shows as work days; 65, binary 1000001, is shown as the
     * weekend.
     */
    public static final int DEFAULT_DAYS = 62;
    /**
     * Used only to look up localized strings in describe.
     */
    public final Casa context;
    public int day;
    public DateType dateType = DateType.DateTypeWeekdays;
    public int hour;
    public int minute;
    public int month;
    public int offset;
    public TimeType timeType = TimeType.TimeTypeHourMinute;
    public int weekdays;
    public int year;

    public TimeSchedule(Casa casa) {
        this.context = casa;
    }

    // Appends value, clamped to the given bit width, above the bits already written;
    // state[0] holds the packed bits and state[1] the number of bits used.
    public static void packBits(int[] state, int value, int bits) {
        // With state {0, 0}, packing 1 in 2 bits gives {1, 2}; packing 5 in 3 bits then shifts it
        // by 2, giving 21 with 5 bits used. A value above the mask is clamped, so 40 in 5 bits
        // stores 31.
        int mask = (1 << bits) - 1;
        state[0] = ((value > mask ? mask : value) & mask) << state[1] | state[0];
        state[1] = state[1] + bits;
    }

    public static String getWeekdayName(String[] names, Weekday weekday) {
        // The names array follows DateFormatSymbols, where index 0 is unused and index 1 is
        // Sunday, so Weekday ordinal 0 takes index 1 and each later ordinal takes the next index.
        switch (weekday.ordinal()) {
            case 0:
                return names[1];
            case 1:
                return names[2];
            case 2:
                return names[3];
            case 3:
                return names[4];
            case 4:
                return names[5];
            case 5:
                return names[6];
            case 6:
                return names[7];
            default:
                return "??";
        }
    }

    public static String getShortWeekdayName(Weekday weekday) {
        String weekdayName = getWeekdayName(DateFormatSymbols.getInstance().getShortWeekdays(), weekday);
        // Keeps at most the first two characters of the short name.
        return weekdayName.length() > 2 ? weekdayName.substring(0, 2) : weekdayName;
    }

    public DateType getDateType() {
        return this.dateType;
    }

    public void setDateType(DateType dateType) {
        this.dateType = dateType;
    }

    public TimeType getTimeType() {
        return this.timeType;
    }

    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }

    public int getYear() {
        return this.year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return this.month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return this.day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return this.hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getWeekdays() {
        return this.weekdays;
    }

    public void setWeekdays(int weekdays) {
        this.weekdays = weekdays;
    }

    public TimeSchedule copy() {
        // The copy shares the same context and takes every field, including ones the current types
        // do not use.
        TimeSchedule timeSchedule = new TimeSchedule(this.context);
        timeSchedule.dateType = this.dateType;
        timeSchedule.weekdays = this.weekdays;
        timeSchedule.year = this.year;
        timeSchedule.month = this.month;
        timeSchedule.day = this.day;
        timeSchedule.timeType = this.timeType;
        timeSchedule.hour = this.hour;
        timeSchedule.minute = this.minute;
        timeSchedule.offset = this.offset;
        return timeSchedule;
    }

    public String describe() {
        int shift;
        // dateType ordinal 0 lists weekdays, ordinal 1 formats a date, and any other type gives an
        // empty string.
        if (this.dateType.ordinal() != 0) {
            if (this.dateType.ordinal() != 1) {
                return "";
            }
            Calendar instance = Calendar.getInstance();
            int year = this.year;
            // Year 0 means a date without a year: month and day are set on today's calendar, and
            // every y in the short localized pattern becomes a dash, so a pattern such as M/d/yy
            // prints its year part as --.
            if (year == 0) {
                // Calendar fields 2 and 5 are MONTH and DAY_OF_MONTH; the stored month is 1-based,
                // while Calendar's is 0-based.
                instance.set(2, this.month - 1);
                instance.set(5, this.day);
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(3);
                Log2.debug("date format: " + simpleDateFormat.toLocalizedPattern());
                simpleDateFormat.applyPattern(simpleDateFormat.toLocalizedPattern().replace("y", "-"));
                return simpleDateFormat.format(instance.getTime());
            }
            instance.set(year, this.month - 1, this.day);
            return SimpleDateFormat.getDateInstance(3).format(instance.getTime());
        }
        int weekdays = this.weekdays;
        // Four whole-mask values get fixed texts; any other mask is listed day by day.
        if (weekdays == 0) {
            return UiUtils.getString(this.context, (int) R.string.time_onNoDay);
        }
        if (weekdays == ALL_DAYS_MASK) {
            return UiUtils.getString(this.context, (int) R.string.time_onAllDays);
        }
        if (weekdays == 62) {
            return UiUtils.getString(this.context, (int) R.string.time_onWorkDays);
        }
        if (weekdays == 65) {
            return UiUtils.getString(this.context, (int) R.string.time_onWeekend);
        }
        // When the locale's week starts on Monday (Calendar value 2), listing starts at the second
        // Weekday, and an index past the end falls back to the first, so that day comes last.
        shift = Calendar.getInstance().getFirstDayOfWeek() == 2 ? 1 : 0;
        StringBuilder sb = new StringBuilder();
        Weekday[] values = Weekday.values();
        for (int i = 0; i < 7; i++) {
            int index = i + shift;
            Weekday weekday = index < values.length ? values[index] : values[0];
            if ((this.weekdays & weekday.mask) != 0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(getShortWeekdayName(weekday));
            }
        }
        return sb.toString();
    }

    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            // Both types are written as ordinals, which fromJson maps back through the VALUES
            // arrays.
            jSONObject.put("dateType", this.dateType.ordinal());
            jSONObject.put("timeType", this.timeType.ordinal());
            int ordinal = this.dateType.ordinal();
            // The weekday mask is written only for ordinal 0, the date fields only for ordinal 1,
            // and neither for other date types.
            if (ordinal != 0) {
                if (ordinal == 1) {
                    jSONObject.put("year", this.year);
                    jSONObject.put("month", this.month);
                    jSONObject.put("day", this.day);
                }
            } else {
                jSONObject.put("weekdays", this.weekdays);
            }
            int ordinal2 = this.timeType.ordinal();
            // Hour and minute are written for time ordinal 0, and the offset for ordinals 1 and 2.
            if (ordinal2 == 0) {
                jSONObject.put("hour", this.hour);
                jSONObject.put("minute", this.minute);
            } else if (ordinal2 == 1 || ordinal2 == 2) {
                jSONObject.put("offset", this.offset);
            }
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return jSONObject;
    }

    public int encode() {
        // state[0] collects the bits and state[1] counts them. Either date branch takes 17 bits
        // after its 2-bit type (8+4+5, or the weekday mask), and either time branch takes 11 bits
        // after its 2-bit type, so the result fills exactly 32 bits.
        int[] state = {0, 0};
        packBits(state, this.dateType.ordinal(), 2);
        if (this.dateType == DateType.DateTypeDate) {
            int year = this.year;
            // The year is stored as its distance from 2000 in 8 bits, and year 0 is stored as 0.
            if (year == 0) {
                packBits(state, 0, 8);
            } else {
                packBits(state, year - 2000, 8);
            }
            packBits(state, this.month, 4);
            packBits(state, this.day, 5);
        } else {
            packBits(state, this.weekdays, 17);
        }
        packBits(state, this.timeType.ordinal(), 2);
        if (this.timeType == TimeType.TimeTypeHourMinute) {
            packBits(state, this.hour, 5);
            packBits(state, this.minute, 6);
        } else {
            // The offset is stored as a sign bit followed by its magnitude in 10 bits, so -90
            // becomes 1 then 90, and magnitudes above 1023 are clamped to 1023.
            if (this.offset < 0) {
                packBits(state, 1, 1);
                packBits(state, -this.offset, 10);
            } else {
                packBits(state, 0, 1);
                packBits(state, this.offset, 10);
            }
        }
        return state[0];
    }

    @Override
    public boolean equals(Object obj) {
        // Compares every field, including those the current types leave unused, so two schedules
        // that encode alike can still differ here.
        if (obj instanceof TimeSchedule) {
            TimeSchedule timeSchedule = (TimeSchedule) obj;
            return this.dateType == timeSchedule.dateType && this.timeType == timeSchedule.timeType && this.year == timeSchedule.year && this.month == timeSchedule.month && this.day == timeSchedule.day && this.weekdays == timeSchedule.weekdays && this.hour == timeSchedule.hour && this.minute == timeSchedule.minute && this.offset == timeSchedule.offset;
        }
        return false;
    }

    public static TimeSchedule fromJson(Casa casa, JSONObject jSONObject) {
        // A null or empty object gives null rather than a default schedule.
        if (jSONObject == null || jSONObject.length() == 0) {
            return null;
        }
        TimeSchedule timeSchedule = new TimeSchedule(casa);
        int optInt = jSONObject.optInt("dateType", -1);
        TimeType timeType2 = null;
        // A missing or out-of-range type keeps the field's default, weekdays for the date and
        // hour-minute for the time.
        DateType dateType3 = (optInt < 0 || optInt >= DateType.VALUES.length) ? null : DateType.VALUES[optInt];
        if (dateType3 != null) {
            timeSchedule.dateType = dateType3;
        }
        int ordinal = timeSchedule.dateType.ordinal();
        if (ordinal == 0) {
            // Only the fields for the chosen types are read, and missing numbers come back as 0.
            timeSchedule.weekdays = jSONObject.optInt("weekdays");
        } else if (ordinal == 1) {
            timeSchedule.year = jSONObject.optInt("year");
            timeSchedule.month = jSONObject.optInt("month");
            timeSchedule.day = jSONObject.optInt("day");
        }
        int optInt2 = jSONObject.optInt("timeType", -1);
        if (optInt2 >= 0 && optInt2 < TimeType.VALUES.length) {
            timeType2 = TimeType.VALUES[optInt2];
        }
        if (timeType2 != null) {
            timeSchedule.timeType = timeType2;
        }
        int ordinal2 = timeSchedule.timeType.ordinal();
        if (ordinal2 == 0) {
            timeSchedule.hour = jSONObject.optInt("hour");
            timeSchedule.minute = jSONObject.optInt("minute");
        } else if (ordinal2 == 1 || ordinal2 == 2) {
            timeSchedule.offset = jSONObject.optInt("offset");
        }
        return timeSchedule;
    }

    public String formatTime() {
        // Ordinal 1 shows ↑ and ordinal 2 shows ↓, each with a sign and hours:minutes taken from
        // the offset in minutes, so -90 prints as ↑-1:30 for ordinal 1. Ordinal 0 prints the clock
        // time, and other types give an empty string.
        int ordinal = this.timeType.ordinal();
        if (ordinal != 0) {
            String str = "-";
            if (ordinal == 1) {
                Locale locale = Locale.US;
                Object[] objArr = new Object[3];
                objArr[0] = this.offset >= 0 ? "+" : str;
                objArr[1] = Integer.valueOf(Math.abs(this.offset) / 60);
                objArr[2] = Integer.valueOf(Math.abs(this.offset) % 60);
                return String.format(locale, "↑%s%d:%02d", objArr);
            } else if (ordinal != 2) {
                return "";
            } else {
                Locale locale2 = Locale.US;
                Object[] objArr2 = new Object[3];
                if (this.offset >= 0) {
                    str = "+";
                }
                objArr2[0] = str;
                objArr2[1] = Integer.valueOf(Math.abs(this.offset) / 60);
                objArr2[2] = Integer.valueOf(Math.abs(this.offset) % 60);
                return String.format(locale2, "↓%s%d:%02d", objArr2);
            }
        } else {
            Calendar instance = Calendar.getInstance();
            // Only the time part of this calendar is formatted, in the short localized style.
            instance.set(this.year, this.month - 1, this.day, this.hour, this.minute);
            return SimpleDateFormat.getTimeInstance(3).format(instance.getTime());
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits of this debug text the same in every locale.
        Locale locale = Locale.US;
        Object[] objArr = new Object[9];
        objArr[0] = Integer.valueOf(this.dateType.ordinal());
        objArr[1] = Integer.valueOf(this.timeType.ordinal());
        objArr[2] = Integer.valueOf(this.year);
        objArr[3] = Integer.valueOf(this.month);
        objArr[4] = Integer.valueOf(this.day);
        objArr[5] = Integer.valueOf(this.weekdays);
        objArr[6] = Integer.valueOf(this.hour);
        objArr[7] = Integer.valueOf(this.minute);
        objArr[8] = Integer.valueOf(this.offset);
        return String.format(locale, "Time(dt=%d, tt=%d, y=%d, m=%d, d=%d, wd=%d, h=%d, m=%d, o=%d)", objArr);
    }
}
