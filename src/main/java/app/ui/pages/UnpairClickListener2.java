/*
 * This dialog button handler unpairs the unit's device over Bluetooth. When the unit has a device
 * and the page holds a Bluetooth connector, BluetoothConnector.unpair runs. On success the unit is
 * told through onUnpaired; on failure only a debug line is logged. Without a device or connector,
 * a short toast is shown instead.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.widget.Toast;

import app.device.Device;
import app.bluetooth.device.ResultCallback;
import app.util.Log2;
import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

public class UnpairClickListener2 implements DialogInterface.OnClickListener
{
    public final UnitPage page;

    public UnpairClickListener2(UnitPage page)
    {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The which argument is ignored, so every button this listener is attached to triggers the
        // unpair.
        Device d = this.page.unit.getDevice();
        if (d != null && this.page.bluetoothConnector != null) {
            BluetoothConnector.unpair(d, new ResultCallback() {
                @Override
                public void onResult(boolean result)
                {
                    if (result) {
                        page.unit.onUnpaired();
                    } else {
                        Log2.debug(this + " unpair failed");
                    }
                }
            });
        } else {
            Toast.makeText(Casa.instance, R.string.msg_unpairFailedNotNearby, Toast.LENGTH_SHORT).show();
        }
    }
}
