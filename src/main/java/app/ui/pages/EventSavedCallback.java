/*
 * Saves a new event and makes the schedule page rebuild its list.
 */
package app.ui.pages;

import app.model.Event;

/**
 * Done on the page of a new event: the event is stored and the schedule list is rebuilt with it.
 */
public final class EventSavedCallback implements SchedulePage.EventCallback {
    public final SchedulePage page;

    public EventSavedCallback(SchedulePage page) {
        this.page = page;
    }

    @Override
    public final void onEventSaved(Event event) {
        event.save();
        // The cached events are cleared before onPopupLayoutChanged, so the rebuilt list does not
        // come from the old cache.
        this.page.events = null;
        this.page.onPopupLayoutChanged();
    }
}
