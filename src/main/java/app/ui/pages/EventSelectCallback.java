/*
 * Receives the edited copy of an event and also holds the original event. After both are logged,
 * the copy is saved and the page's cached events are cleared before the layout change.
 */
package app.ui.pages;

import app.model.Event;
import app.util.Log2;

/**
 * Done on the page of an existing event: the edited copy is stored in place of the event and the
 * schedule list is rebuilt.
 */
public final class EventSelectCallback implements SchedulePage.EventCallback {
    public final SchedulePage page;
    public final Event event;

    public EventSelectCallback(SchedulePage page, Event event) {
        this.page = page;
        this.event = event;
    }

    @Override
    public final void onEventSaved(Event edited) {
        Log2.debug(this.page + " eventSaved " + this.event + " -> " + edited);
        edited.save();
        // events is set to null before onPopupLayoutChanged, so the list is not built from the
        // stale cache.
        this.page.events = null;
        this.page.onPopupLayoutChanged();
    }
}
