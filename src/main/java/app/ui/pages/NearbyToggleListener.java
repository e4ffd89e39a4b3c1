/*
 * Hands the toggle itself to the page's onClick on every change, so the page tells this toggle
 * apart by the view it receives.
 */
package app.ui.pages;

import android.widget.CompoundButton;

/**
 * The nearby toggle's change is handled by the network page's click handling for that toggle.
 */
public final class NearbyToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final NetworkPage page;

    public NearbyToggleListener(NetworkPage page) {
        this.page = page;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        page.onClick(button);
    }
}
