/*
 * Handles the answer to a confirmation for a sensor unit on SensorListPage. A false result does
 * nothing, and a non-manager session gets the unpair-disabled notice. For a manager, the id of the
 * clicked view decides the action: the unit is either destroyed or unpaired over Bluetooth, with
 * the unpair outcome going to UnitUnpairCallback.
 */
package app.ui.pages;

import android.view.View;

import app.bluetooth.device.ResultCallback;
import app.model.Unit;

import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

public final class DeleteOrUnpairCallback implements ResultCallback {

    public final SensorListPage r;
    public final Unit device;
    public final View view;

    public DeleteOrUnpairCallback(SensorListPage r, Unit device, View view) {
        this.r = r;
        this.device = device;
        this.view = view;
    }

    @Override
    public final void onResult(boolean rc) {
        SensorListPage r = this.r;
        Unit bluetoothDevice = this.device;
        View view = this.view;
        // A false result returns before any permission check, so declining shows no notice at all.
        if (!rc) {
            return;
        }

        if (!bluetoothDevice.session.isManager()) {
            SecurityPage.showUnpairDisabled(Casa.instance);
        } else {
            // An id that matches neither case falls through and leaves the unit untouched.
            switch (view.getId()) {
                case R.string.btn_delete:
                    bluetoothDevice.destroy();
                    break;
                case R.string.btn_unpair:
                    // Unpair needs the unit's device and a connector on the page; otherwise
                    // nothing happens.
                    if (bluetoothDevice.getDevice() == null || r.bluetoothConnector == null) {
                        break;
                    }
                    BluetoothConnector
                            .unpair(bluetoothDevice.getDevice(), new UnitUnpairCallback(bluetoothDevice));
                    break;
            }
        }
    }
}
