/*
 * When the result succeeds, this reloads the schedule page's events and opens an EventPage for a
 * new event that runs from 9:00 to 21:00 on the default weekdays. The new event is bound to the
 * page's site if it has one, otherwise to its schedule. Saving is handed to an EventSavedCallback
 * for the same page. The page's pending scroll position is then set to the event count read after
 * the reload.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.ResultCallback;
import app.model.DateType;
import app.model.Event;
import app.model.ScheduleBasedEvent;
import app.model.Site;
import app.model.TimeSchedule;
import app.model.TimeType;
import app.util.UiUtils;

public final class EventCallback implements ResultCallback
{
    public final SchedulePage page;

    public EventCallback(SchedulePage page)
    {
        this.page = page;
    }

    @Override
    public final void onResult(boolean success)
    {
        if (success) {
            this.page.loadEvents();
            Site site = this.page.site;
            // A non-null site takes precedence; the schedule is used only when no site is set.
            Event event = site != null ? new ScheduleBasedEvent(site) : new Event(this.page.schedule);
            TimeSchedule startSchedule = new TimeSchedule(Casa.instance);
            DateType dateType = startSchedule.dateType = DateType.DateTypeWeekdays;
            int days = startSchedule.weekdays = TimeSchedule.DEFAULT_DAYS;
            TimeType timeType = startSchedule.timeType = TimeType.TimeTypeHourMinute;
            startSchedule.hour = 9;
            startSchedule.minute = 0;
            event.startTime = startSchedule;
            TimeSchedule endSchedule = new TimeSchedule(Casa.instance);
            // The end schedule copies the start's date type, weekdays and time type, so both ends
            // share one recurrence and differ only in hour.
            endSchedule.dateType = dateType;
            endSchedule.weekdays = days;
            endSchedule.timeType = timeType;
            endSchedule.hour = 21;
            endSchedule.minute = 0;
            event.endTime = endSchedule;
            BaseFragment eventPage = BaseFragment.create(EventPage.class.getName(), this.page.parentPage, null, null);
            UI.showPage(eventPage, "EventPage", true, true);
            ((EventPage) eventPage).setup(UiUtils.getString(Casa.instance, R.string.event_title), event, new EventSavedCallback(this.page));
            // Read after loadEvents, so it is the index a newly appended event would take.
            this.page.pendingScrollPosition = this.page.events.size();
        }
    }
}
