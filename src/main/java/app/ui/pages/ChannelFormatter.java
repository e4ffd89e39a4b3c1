/*
 * Formats the radio channel picker's values as frequencies.
 */
package app.ui.pages;

import android.widget.NumberPicker;

import java.util.Locale;

/**
 * Label of a radio channel picker value: value n is channel n + 1, which lies at
 * 2401 + 2 * channel MHz.
 */
public final class ChannelFormatter implements NumberPicker.Formatter {
    public static final ChannelFormatter INSTANCE = new ChannelFormatter();

    @Override
    public String format(int value) {
        // Value 0 gives 2403 MHz and value 15 gives 2433 MHz.
        return String.format(Locale.US, "%d Mhz", (value + 1) * 2 + 2401);
    }
}
