/*
 * Finishes an unpair started from the device page: on the UI thread it dismisses the confirm
 * dialog, stops the cell's animation, reports a failure and reloads the page.
 */
package app.ui.pages;

import android.widget.Toast;

import app.bluetooth.device.ResultCallback;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * Result of an administrative unpair: the progress dialog and the cell's busy state end, and
 * the device list shows the new state; a failure is reported.
 */
public final class UnpairResultCallback implements ResultCallback {
    public final DevicePage page;
    public final UiUtils.ConfirmDialog dialog;
    public final DeviceCell cell;

    public UnpairResultCallback(DevicePage page, UiUtils.ConfirmDialog dialog, DeviceCell cell) {
        this.page = page;
        this.dialog = dialog;
        this.cell = cell;
    }

    @Override
    public final void onResult(final boolean success) {
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissed and stopped on success and failure alike, so the page never stays busy
                // after a result.
                UiUtils.dismissDialog(dialog);
                cell.stopAnimation();
                if (!success) {
                    Toast.makeText(Casa.instance, R.string.msg_unpairFailedNotNearby, Toast.LENGTH_SHORT).show();
                }
                // Reloaded in both cases, so the list shows the device's state after the attempt.
                UiUtils.reloadPage(page);
            }
        });
    }
}
