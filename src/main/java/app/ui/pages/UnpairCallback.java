/*
 * Handles a completion reported back to a UnitPage; a false result does nothing. On true, it first
 * checks whether the page can unpair, then whether the session's security options allow unpairing,
 * and shows a matching message for the first check that fails. Only when both pass does it ask for
 * confirmation, with OK handled by UnpairClickListener2.
 */
package app.ui.pages;

import android.widget.Toast;

import app.bluetooth.device.CompletionCallback;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

public final class UnpairCallback implements CompletionCallback {
    public final UnitPage page;

    @Override // app.bluetooth.device.CompletionCallback
    public final void onComplete(boolean z) {
        UnitPage unitPage = this.page;
        Objects.requireNonNull(unitPage);
        if (z) {
            if (!unitPage.canUnpair()) {
                Toast.makeText(Casa.instance, R.string.msg_unpairFailedNotNearby, 0).show();
            } else if (!unitPage.unit.session.getSecurityOptions().allowUnpair) {
                SecurityPage.showUnpairDisabled(Casa.instance);
            } else {
                UiUtils.showDialog(Casa.instance, "startUnpair", R.string.msg_unpairLampNow, R.string.btn_ok, new UnpairClickListener2(unitPage), R.string.btn_cancel, null);
            }
        }
    }

    public UnpairCallback(UnitPage unitPage) {
        this.page = unitPage;
    }
}
