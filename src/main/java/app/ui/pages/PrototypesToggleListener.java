/*
 * Forwards every check change of the prototypes toggle to NetworkPage.onClick, with the button
 * itself as the view, so the toggle and a tap share one handler; the checked value is not passed
 * on.
 */
package app.ui.pages;

import android.widget.CompoundButton;

/**
 * The prototypes toggle's change is handled by the network page's click handling for that toggle.
 */
public final class PrototypesToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final NetworkPage page;

    public PrototypesToggleListener(NetworkPage page) {
        this.page = page;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        page.onClick(button);
    }
}
