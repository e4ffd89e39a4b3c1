/*
 * Handles a click in the unpair dialog: users without admin rights on the unit's network are sent
 * to AdminRequiredPage, and otherwise a progress dialog opens and unpairing starts. Bluetooth
 * devices get a queued UnpairCommand whose UnpairCallback reports to an UnpairResultCallback tied
 * to the page, the dialog and the busy cell; other devices get an immediate failed result.
 */
package app.ui.pages;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.Command;
import app.bluetooth.device.UnpairCallback;
import app.bluetooth.device.UnpairCommand;
import app.model.Unit;
import app.util.UiUtils;

public final class UnpairClickListener implements DialogInterface.OnClickListener {

  public UnpairClickListener(DevicePage page, Device unit, DeviceCell busyIndicator) {
    this.page = page;
    this.unit = unit;
    this.busyIndicator = busyIndicator;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    UiUtils.alertShowing = false;
    // A unit with no network skips the admin check and goes straight to unpairing.
    if (unit.getNetwork() != null && !unit.getNetwork().isAdmin()) {
      AdminRequiredPage.show(Casa.instance);
    } else {
      View view = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_activity, null);
      AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, "Unpairing", -1, "Connecting to device and cloud...", -1, null,
          R.string.btn_cancel, null);
      builder.setView(view);
      UiUtils.ConfirmDialog dialog = UiUtils.showDialog(Casa.instance, "AdminUnpairDo", builder, false);
      busyIndicator.startAnimation();
      UnpairResultCallback callback = new UnpairResultCallback(page, dialog, busyIndicator);
      if (unit.isBluetoothDevice()) {
        BtDevice device = (BtDevice) unit;
        Command command = new UnpairCommand(device, device);
        Unit target = device.unit;
        command.cb = new UnpairCallback(target, callback);
        // The command times out after 15 seconds, and the target unit is marked as updating before
        // the command is queued.
        command.timeoutMillis = 15000L;
        if (target != null) {
          target.updating = true;
        }
        command.exclusive = true;
        // as BtDevice.unpair: the manager frame goes out signed, so a link not authenticated yet is authenticated first
        if (device.isGatewayMode() && device.getCharacteristicKey() == null) {
          app.bluetooth.invocation.InvocationQueue.authenticateLink(device, null);
        }
        device.addAction(command);
      } else {
        // Non-Bluetooth devices report failure at once through the same callback a Bluetooth
        // result would use.
        callback.onResult(false);
      }
    }
  }

  public final DevicePage page;

  public final Device unit;

  public final DeviceCell busyIndicator;
}
