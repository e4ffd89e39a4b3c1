/*
 * Success callback that opens an EventPage popup for one event over the schedule page's parent
 * page. It does nothing on a false result or while the app is closing, and it uses the copy held
 * under the same id in the page's schedule when there is one.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.model.Event;
import app.core.model.Unit;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

public final class EventPageOpener implements ResultCallback {
	public EventPageOpener(SchedulePage pg, Event ev) {
		this.page = pg;
		this.event = ev;
	}

	@Override
	public final void onResult(boolean result) {
		SchedulePage page = this.page;
		Event event = this.event;
		if (result) {
			if (!Casa.instance.isClosing()) {
				Event found = null;
				Unit network = page.schedule;
				if (network != null) {
					found = network.findEventById(event.id);
				}

				// prefer the network's current copy of the event
				if (found != null) {
					event = found;
				}
	        	EventPage pg;
        		pg = (EventPage) PopupFragment.create(EventPage.class.getName(), page.parentPage, null, null);
        		UI.showPage(pg, "EventPage", true, true);
        		// Setup runs on the page after it is shown, and the select callback gets the same
        		// replaced event.
        		pg.setup( UiUtils.getString( Casa.instance, R.string.event_title), event, new EventSelectCallback( page, event));
			}
		}
	}
		/** Page referenced. */
		public final SchedulePage page;

		/** Event referenced. */
		public final Event event;

}
