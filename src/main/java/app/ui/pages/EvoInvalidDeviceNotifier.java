/*
 * Shows a dialog, on run(), telling the user the device cannot be used for evolution; the stored
 * device page is not used by run().
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

public final class EvoInvalidDeviceNotifier implements Runnable {
    public final DevicePage device;

    @Override
    public final void run() {
        UiUtils.showDialog(Casa.instance, "InvalidDeviceForEvo", R.string.btn_pairToSelect, R.string.msg_deviceNotFitForEvolution, R.string.btn_ok, null, -1, null);
    }

    public EvoInvalidDeviceNotifier(DevicePage deviceScreen) {

        device = deviceScreen;
    }
}
