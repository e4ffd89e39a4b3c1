/*
 * Confirms removal of the unit a UnitView shows: the device is unpaired over Bluetooth, and the
 * result is applied on the UI thread, where success marks the unit unpaired and removes it from
 * its session and failure shows a toast.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.Toast;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import app.bluetooth.device.ResultCallback;
import app.device.Device;
import app.model.Unit;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * "Yes" in the unpair-and-remove alert: the lamp's device is unpaired, then the lamp leaves its
 * network. A failed unpair leaves it in place.
 */
public final class UnpairRemoveListener implements DialogInterface.OnClickListener {
    public final UnitView view;

    public UnpairRemoveListener(UnitView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The unit is read when the button is pressed and kept final for the callback, so a later
        // change to view.unit does not redirect the removal.
        final Unit unit = view.unit;
        Device device = unit != null ? unit.getDevice() : null;
        // With no unit or no device, nothing is unpaired and no message is shown.
        if (device == null) {
            return;
        }
        BluetoothConnector.unpair(device, new ResultCallback() {
            @Override
            public void onResult(final boolean success) {
                Casa.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            // onUnpaired runs before removeUnit, so the unit's own state is
                            // updated while the session still holds it.
                            unit.onUnpaired();
                            unit.session.removeUnit(unit);
                        } else {
                            // Every failure shows the same message, whatever the cause.
                            Toast.makeText(Casa.instance, R.string.msg_unpairFailedNotNearby, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
