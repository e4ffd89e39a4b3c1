/*
 * Two-step scan flow. A click asks for the camera permission, and the permission answer starts the
 * barcode activity, with this listener parked in mainUi.listener for the result.
 */
package app.core.pages;

import android.content.Intent;
import android.view.View;

import app.bluetooth.device.ResultCallback;
import app.ui.pages.SensorListPage;
import veldenia.ambi.barcodereader.barcode.BarcodeCaptureActivity;
import veldenia.ambi.ui.Casa;

/**
 * Starts the barcode scan that adds a sensor or switch to the page's network. Casa takes the
 * result (request 10) and applies the code through this listener, kept in UI.listener meanwhile.
 */
public final class SensorBarcodeListener implements View.OnClickListener, ResultCallback {
    public final SensorListPage sensorPage;
    /**
     * True when the scanned device is a sensor, false for a switch.
     */
    public final boolean flag;

    public SensorBarcodeListener(SensorListPage sensorPage, boolean flag) {
        this.sensorPage = sensorPage;
        this.flag = flag;
    }

    @Override
    public void onClick(View view) {
        // Passes itself as the callback, so onResult below runs when the check finishes.
        Casa.instance.checkPermissions(this, new String[]{"android.permission.CAMERA"});
    }

    /**
     * Runs once the camera permission check is done, whatever its outcome.
     */
    @Override
    public void onResult(boolean ok) {
        Casa casa = Casa.instance;
        // Stored before the activity starts, so the result handler can find this listener and its
        // flag.
        casa.mainUi.listener = this;
        casa.startActivityForResult(new Intent(casa, BarcodeCaptureActivity.class), 10);
    }
}
