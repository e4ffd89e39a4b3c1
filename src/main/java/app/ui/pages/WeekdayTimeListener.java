package app.ui.pages;

import android.widget.TextView;

import app.util.UiUtils;
import veldenia.ambi.R;

/**
 * Timeout picked for a weekday, day or night: stored in minutes (the picker works in seconds)
 * and shown in its row.
 */
public final class WeekdayTimeListener implements ValueCallback {
    public final WeekdayOptionsPage page;
    public final boolean dayTime;

    public WeekdayTimeListener(WeekdayOptionsPage page, boolean dayTime) {
        this.page = page;
        this.dayTime = dayTime;
    }

    @Override
    public void onValueSet(int seconds) {
        int minutes = seconds / 60;
        if (dayTime) {
            page.weekdayOptions.dayTimeout = minutes;
        } else {
            page.weekdayOptions.nightTimeout = minutes;
        }
        if (page.pageView != null) {
            int id = dayTime ? R.id.weekday_day_timeout_detail : R.id.weekday_night_timeout_detail;
            ((TextView) page.pageView.findViewById(id)).setText(UiUtils.formatMinutes(minutes, "\u221e"));
        }
    }
}
