/*
 * Manages a device identify (blink) session: a dialog while the lamp blinks, optionally offering
 * to rename it, plus stopping the blink and setting brightness. The dialogs' listeners receive
 * this object; stopBlinking turns off identify on the device and releases the timer and task.
 */
package app.ui.pages;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.R;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

import app.device.Device;
import app.model.Unit;
import app.util.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LampBlinker {

    public final Casa activity;
    public final Device controller;

    /**
     * Last brightness passed to setBrightness, kept even when the device has no unit.
     */
    public float brightness;
    public boolean blinking;
    public Timer blinkTimer;
    public TimerTask blinkTask;

    public LampBlinker(Casa activity, Device controller) {
        this.activity = activity;
        this.controller = controller;
    }

    public void showRenameDialog() {
        final Casa context = activity;

        final Unit lamp = controller.getUnit();
        // The rename field is offered only when the device has a unit and its network reports
        // manager rights; otherwise a plain dialog with only a cancel button is shown.
        if (lamp != null && controller.getNetwork() != null && controller.getNetwork().isManager()) {

            View content = context.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
            final EditText input = (EditText) content.findViewById(R.id.scene_name);
            UiUtils.styleEditText(context, input);
            String name = lamp.name();
            // The field is prefilled only with a non-empty current name, so an unnamed lamp shows
            // an empty field.
            if (name != null && !name.isEmpty()) {
                input.setText(name);
            }

            AlertDialog.Builder dialogBuilder = UiUtils.createDialogBuilder(context, R.string.devices_blinkingMessage, null, R.string.change_lamp_name, null, R.string.btn_ok, new RenameLampListener(this, input, lamp), R.string.btn_cancel, new BlinkDialogCancelListener(this));
            dialogBuilder.setView(content);
            UiUtils.showDialog(context, "StartBlinker", dialogBuilder, true);

        } else {
            BlinkCancelListener cancel = new BlinkCancelListener(this);
            UiUtils.showDialog(activity, "StartBlinker", R.string.devices_blinkingMessage, -1, null, R.string.btn_cancel, cancel);
        }
    }

    public void stopBlinking() {
        // An identify command with value 0 is sent only while the Bluetooth connection to the
        // device is active; local cleanup runs either way.
        if (BluetoothConnector.isActive(this.controller)) {
            BluetoothConnector.sendIdentify(this.controller, 0, null);
        }
        if (this.blinkTask != null) {
            this.blinkTask.cancel();
            this.blinkTask = null;
        }
        if (this.blinkTimer != null) {
            // Purging before cancel drops cancelled tasks from the timer queue; fields are nulled
            // so a later call does nothing more.
            this.blinkTimer.purge();
            this.blinkTimer.cancel();
            this.blinkTimer = null;
        }

        this.blinking = false;
    }

    public final void setBrightness(float brightness) {
        this.brightness = brightness;
        Unit lamp = this.controller.getUnit();
        if (lamp != null) {
            lamp.setLevel(this.brightness);
        }
    }
}
