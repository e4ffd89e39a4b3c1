/*
 * Handles the result of a switch search on the UI thread. It hides the identify prompt and
 * re-enables reloads on the SwitchListPage. When a unit was identified, it finds that unit's row
 * by tag inside R.id.switch_container and clicks it.
 */
package app.ui.pages;

import android.view.View;

import app.core.gateway.bluetooth.IdentifyCallback;
import app.model.Unit;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * Answer to the search for a pressed switch: the identify prompt goes, and the switch that was
 * pressed opens as if its row had been tapped. A timeout (no unit) only ends the search.
 */
public final class FindInputCallback implements IdentifyCallback {
    public final SwitchListPage page;

    public FindInputCallback(SwitchListPage page) {
        this.page = page;
    }

    @Override
    public final void onIdentified(final Unit unit, int input) {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Casa.instance.mainUi.getIdentifyPrompt().hide();
                // suppressReload is cleared on every answer, a timeout included, and before any
                // row is clicked.
                page.suppressReload = false;
                View root = page.getView();
                // The row is the view whose tag is the unit. A null unit or a page with no view
                // leaves row null, and nothing opens.
                View row = unit != null && root != null ? root.findViewById(R.id.switch_container).findViewWithTag(unit) : null;
                if (row != null) {
                    page.onClick(row);
                }
            }
        });
    }
}
