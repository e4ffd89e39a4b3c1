/*
 * Ends the extended upgrade after the user confirms the cancel.
 */
package app.ui.pages;

import android.content.DialogInterface;

import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

/**
 * Confirmed cancel of the extended upgrade: a running upload stops and the page closes.
 */
public final class CancelConfirmListener implements DialogInterface.OnClickListener {
    public final ExtendedUpgradePage page;

    public CancelConfirmListener(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ExtendedUpgradePage page = this.page;
        // The upload is stopped and its reference cleared, so nothing still points to the stopped
        // upload.
        if (page.firmwareUpload != null) {
            page.firmwareUpload.stop();
            page.firmwareUpload = null;
        }
        // Timers stop before the page closes, so no tick reaches a closed page.
        page.stopTimers();
        UiUtils.closePage(Casa.instance, page.parentPage, page);
    }
}
