/*
 * Chooses which removal confirmation to show. An online, paired unit gets an unpair-and-remove
 * dialog if its session's security options allow unpairing, and the unpair-disabled notice if not.
 * Any other unit gets a plain remove dialog.
 */
package app.ui.pages;

import veldenia.ambi.R;

import app.bluetooth.device.ResultCallback;
import app.util.UiUtils;

public final class UnitRemoveListener implements ResultCallback {
    public final UnitView unitView;

    public UnitRemoveListener(UnitView unitView) {
        this.unitView = unitView;
    }

    @Override
    public final void onResult(boolean z) {
        // A missing or offline unit goes to the plain remove dialog.
        if (this.unitView.unit != null && this.unitView.unit.online && this.unitView.unit.getDevice().isPaired()) {
            if (this.unitView.unit.session.getSecurityOptions().allowUnpair) {
                UiUtils.showDialog(this.unitView.activity, "unpairAndRemoveAlert", R.string.msg_reallyUnpairRemoveLampFromNetwork, R.string.btn_yes, new UnpairRemoveListener(this.unitView), R.string.btn_no, null);
            } else {
                SecurityPage.showUnpairDisabled(this.unitView.activity);
            }
        } else {
            UiUtils.showDialog(this.unitView.activity, "unitRemoveAlert", R.string.msg_reallyRemoveLampFromNetwork, R.string.btn_yes, new RemoveUnitListener(this.unitView), R.string.btn_no, null);
        }
    }
}
