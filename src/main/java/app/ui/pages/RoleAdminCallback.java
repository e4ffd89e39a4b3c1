/*
 * Result callback of an admin check. On a grant it opens NFC setup when the app holds an NFC
 * adapter, and otherwise runs the barcode listener's click directly; the sensor flag picks sensor
 * or switch on both paths.
 */
package app.ui.pages;

import app.bluetooth.device.ResultCallback;
import app.core.pages.SensorBarcodeListener;
import veldenia.ambi.ui.Casa;

/**
 * Answer to the admin check of a sensor or switch list's add button: the new device is set up by
 * NFC where the phone has it, otherwise by scanning its barcode.
 */
public final class RoleAdminCallback implements ResultCallback {
    public final SensorListPage page;
    public final boolean sensor;

    public RoleAdminCallback(SensorListPage page, boolean sensor) {
        this.page = page;
        this.sensor = sensor;
    }

    @Override
    public final void onResult(boolean granted) {
        // Without a network there is nothing to add the device to, so a grant alone is not enough.
        if (!granted || page.network == null) {
            return;
        }
        if (Casa.instance.nfcAdapter != null) {
            Casa.instance.mainUi.openNfcPage(page.network, null, page, sensor);
        } else {
            // The listener is called with a null view, as if its button had been tapped.
            new SensorBarcodeListener(page, sensor).onClick(null);
        }
    }
}
