/*
 * Sends one unpair request and settles it exactly once. start writes the request; afterwards the
 * write ack in onEvent, the advertised state checked in onTimer, or a timeout each call finish.
 * finish sets done, so the other paths stop acting, and on success it clears the target's unit
 * before reporting.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

/**
 * Removes target from its network: the unpair request (command type 2, manager rights) goes to
 * the pair characteristic. The write ack, or the device advertising no network and no unit id,
 * counts as done. The listener follows the states; cb hears the result.
 */
public class UnpairCommand extends Command {
    public final BtDevice target;
    public final UnpairListener listener;

    public UnpairCommand(BtDevice device, BtDevice target) {
        this(device, target, null);
    }

    public UnpairCommand(BtDevice device, BtDevice target, UnpairListener listener) {
        super(device);
        this.target = target;
        this.listener = listener;
        this.unpair = true;
    }

    public void report(UnpairState state) {
        if (listener != null) {
            listener.onUnpairStateChanged(state);
        }
    }

    public void finish(boolean ok) {
        // Set first, so that onEvent and onTimer ignore anything that arrives after the outcome.
        done = true;
        if (ok) {
            target.setUnit(null);
        }
        report(ok ? UnpairState.UnpairStateSucceeded : UnpairState.UnpairStateFailed);
        if (cb != null) {
            cb.onResult(ok);
        }
        // Closing the link is the last step, after cb has heard the result.
        m_device.closeIfIdle();
    }

    @Override
    public void start(Command cmd) {
        chr = m_device.findCharacteristic(BluetoothConnector.BtPairChrId);
        boolean sent = false;
        if (chr != null) {
            CommandWriter w = new CommandWriter(m_device, 2, AuthType.AuthTypeManager);
            // The device lock spans both nextSign and send, so no other writer can take a sign
            // between reserving and sending this one.
            synchronized (m_device) {
                sent = w.send(chr, 2, m_device.nextSign());
            }
        }
        if (sent) {
            complete();
            // Started is reported only once the request was handed to GATT. The outcome arrives
            // later through onEvent, onTimer or onTimeout.
            report(UnpairState.UnpairStateStarted);
        } else {
            m_device.completeAction(this, true);
            finish(false);
        }
    }

    @Override
    public boolean onEvent(Command cmd, GattEvent event) {
        if (event.type != GattEventType.Event_didWriteValueForCharacteristic || event.characteristic != chr || done) {
            return false;
        }
        // Only a GATT_SUCCESS ack counts as unpaired; any other status fails the command.
        finish(event.status == BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Override
    public void onTimer() {
        // Polled check: once the target advertises network id 0 and unit id 0, the unpair counts
        // as done even without the ack.
        if (!done && target.nwid == 0L && target.unitId == 0) {
            m_device.completeAction(this, true);
            finish(true);
        }
    }

    @Override
    public void onTimeout(Command cmd) {
        // the timeout has marked the command done already; a finished one is not timed out
        finish(false);
    }
}
