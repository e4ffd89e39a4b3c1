/*
 * Gets the picked duration in seconds and stores it unchanged in fadeout. The detail text is
 * updated only while the page layout exists, so a pick made after the layout is gone still stores
 * the value.
 */
package app.ui.pages;

import android.widget.TextView;

import veldenia.ambi.R;

import app.util.UiUtils;

/**
 * Stores the manual control fade-out chosen in the interval picker.
 */
public final class IntervalListener implements ValueCallback {
    public final ControlOptionsPage page;

    public IntervalListener(ControlOptionsPage page) {
        this.page = page;
    }

    @Override
    public final void onValueSet(int seconds) {
        this.page.controlOptions.fadeout = seconds;
        if (this.page.pageLayout != null) {
            ((TextView) this.page.pageLayout.findViewById(R.id.network_control_fade_detail)).setText(UiUtils.formatDuration(seconds, null));
        }
    }
}
