/*
 * Dialog click handler that applies the time zone it was built with to the network page.
 */
package app.ui.pages;

import android.content.DialogInterface;

import java.util.TimeZone;

/**
 * "Yes" in the time zone question: the network page takes the device's current zone.
 */
public final class SetTimeZoneAction implements DialogInterface.OnClickListener {
    public final NetworkPage page;
    public final TimeZone timeZone;

    public SetTimeZoneAction(NetworkPage page, TimeZone timeZone) {
        this.page = page;
        this.timeZone = timeZone;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        page.timeZone = timeZone;
        page.updateTimeZoneText();
        // dirty is set before refreshActions runs, so the refresh sees the unsaved change.
        page.dirty = true;
        page.refreshActions();
    }
}
