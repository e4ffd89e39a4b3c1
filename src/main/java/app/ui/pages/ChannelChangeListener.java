/*
 * Marks the network page as changed when its radio channel picker changes.
 */
package app.ui.pages;

import android.widget.NumberPicker;

/**
 * A changed radio channel makes the network page dirty.
 */
public final class ChannelChangeListener implements NumberPicker.OnValueChangeListener {
    public final NetworkPage page;

    public ChannelChangeListener(NetworkPage page) {
        this.page = page;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        // A value equal to the old one leaves the page as it is.
        if (oldValue != newValue) {
            page.dirty = true;
            // The actions are refreshed after the dirty flag is set, so they show the unsaved
            // state.
            page.refreshActions();
        }
    }
}
