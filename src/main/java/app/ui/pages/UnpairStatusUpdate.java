/*
 * Shows a toast for the unpair result and, on success, closes the unit page held in the request; a
 * failure leaves the page open.
 */
package app.ui.pages;

import android.widget.Toast;

import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * Shows the outcome of an unpair on the unit page: a removed unit's page closes, a failure is
 * reported.
 */
public final class UnpairStatusUpdate implements Runnable {
    public final UnitPage.UnpairRequest request;
    public final boolean success;

    public UnpairStatusUpdate(UnitPage.UnpairRequest request, boolean success) {
        this.request = request;
        this.success = success;
    }

    @Override
    public final void run() {
        UnitPage page = request.page;
        if (success) {
            Toast.makeText(Casa.instance, R.string.unpair_success, Toast.LENGTH_SHORT).show();
            // The page comes from the request, so the page that started the unpair is the one
            // closed, through its own parentPage.
            UiUtils.closePage(Casa.instance, page.parentPage, page);
        } else {
            Toast.makeText(Casa.instance, R.string.unpair_failure, Toast.LENGTH_SHORT).show();
        }
    }
}
