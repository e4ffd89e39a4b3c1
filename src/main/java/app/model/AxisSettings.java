/*
 * Plain settings holder for one graph axis; the fields are public and the only logic is label
 * formatting.
 */
package app.model;

import java.util.Locale;

/**
 * One axis of a graph page: title, value range, number of grid labels, label format (a
 * String.format pattern for one float) and an optional highlighted range with its colour.
 */
public class AxisSettings {
    public String title;
    public String format;
    public float min;
    /**
     * With min at 0 this gives a default range of 0 to 1.
     */
    public float max = 1;
    public int tickCount = 5;
    public int color;
    public float rangeStart;
    public float rangeEnd;

    /**
     * Without a format the value is shown with one decimal.
     */
    public String formatLabel(float value) {
        // Locale.US keeps the decimal point a dot whatever the device language, so 12.34 shows as
        // "12.3".
        return String.format(Locale.US, format != null ? format : "%.1f", value);
    }
}
