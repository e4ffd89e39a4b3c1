/*
 * Switches an unpair confirmation dialog to its result state: the negative button reads OK, the
 * activity indicator is removed, the message reports success or failure, and the cell's animation
 * stops. If the dialog is no longer showing, nothing is changed.
 */
package app.ui.pages;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import veldenia.ambi.R;

import app.util.UiUtils;

public final class UnpairResultTask implements Runnable {
    public final UiUtils.ConfirmDialog dialog;
    public final boolean unpaired;
    public final DeviceCell cell;

    public UnpairResultTask(UiUtils.ConfirmDialog confirmDialog, boolean unpaired, DeviceCell deviceCell) {
        this.dialog = confirmDialog;
        this.unpaired = unpaired;
        this.cell = deviceCell;
    }

    @Override
    public final void run() {
        UiUtils.ConfirmDialog confirmDialog = this.dialog;
        boolean unpaired = this.unpaired;
        DeviceCell deviceCell = this.cell;
        // getDialog returns null once the dialog is gone; in that case the cell's animation is not
        // stopped either.
        AlertDialog alertDialog = (AlertDialog) confirmDialog.getDialog();
        if (alertDialog != null) {
            // The negative button now acts as the close button.
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.btn_ok);
            // Gone, so the spinner stops taking space.
            confirmDialog.getDialog().findViewById(R.id.activity_indicator).setVisibility(View.GONE);
            // The result messages are fixed English strings, not resources.
            confirmDialog.setMessage(unpaired ? "Device was unpaired" : "Unpairing failed");
            deviceCell.stopAnimation();
        }
    }
}
