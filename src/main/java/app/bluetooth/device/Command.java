/*
 * Base class for one queued GATT operation: subclasses override start, onEvent, onTimer and
 * onTimeout, while the base handles the timeout timer and the notification subscription. The timer
 * is an ActionTimeout posted on the connector's handler. rearm replaces it, cancel removes it, and
 * complete restarts it once the request is out. ActionTimeout checks done and the current
 * timeoutTask before firing.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import java.util.UUID;

/**
 * One queued GATT operation of a BtDevice. start runs once the link is open, onEvent sees every
 * GATT callback of the device (true completes the command), onTimer runs on each advertisement of
 * the device while queued, and onTimeout runs when timeoutMillis pass first.
 */
public class Command {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The device whose gatt and connector handler the operation and its timers use.
     */
    public BtDevice m_device;
    public BluetoothGattCharacteristic chr;
    public BluetoothGattDescriptor descr;
    public ResultCallback cb;
    public long timeoutMillis;
    public Object tag;
    public boolean exclusive;
    public boolean running;
    public boolean done;
    public boolean unpair;
    public boolean noRedirect;
    /**
     * The only timer allowed to fire; an ActionTimeout no longer referenced here ignores its run.
     */
    public ActionTimeout timeoutTask;

    public Command(BtDevice device) {
        m_device = device;
    }

    public void start(Command cmd) {
    }

    public boolean onEvent(Command cmd, GattEvent event) {
        return false;
    }

    public void onTimer() {
    }

    /**
     * The default timeout reports failure to cb, if one is set.
     */
    public void onTimeout(Command cmd) {
        if (cb != null) {
            cb.onResult(false);
        }
    }

    /**
     * Disarms the timeout.
     */
    public void cancel() {
        ActionTimeout t = timeoutTask;
        // Clearing the field first also stops a timer already dequeued, because ActionTimeout.run
        // checks it.
        timeoutTask = null;
        Handler h = m_device.connector.handler;
        if (t != null && h != null) {
            h.removeCallbacks(t);
        }
    }

    /**
     * Starts the timeout over, for commands that keep making progress.
     */
    public void rearm() {
        cancel();
        Handler h = m_device.connector.handler;
        // A zero or negative timeoutMillis, or no handler, leaves the command without a timer.
        if (h != null && timeoutMillis > 0L) {
            h.postDelayed(new ActionTimeout(m_device, this), timeoutMillis);
        }
    }

    /**
     * The request is out: the device's answer (onEvent) or its advertised state (onTimer)
     * finishes the command, and the timeout is started over to bound the wait.
     */
    public void complete() {
        rearm();
    }

    /**
     * Subscribes to notifications of chr by writing the client configuration descriptor; the
     * descriptor write comes back as Event_didUpdateNotificationStateForCharacteristic.
     */
    public boolean enableNotification() {
        BluetoothGatt gatt = m_device.gatt;
        // Both steps are needed: the local flag only routes notifications to the app, while the
        // descriptor write tells the device to send them.
        if (gatt == null || chr == null || !gatt.setCharacteristicNotification(chr, true)) {
            return false;
        }
        descr = chr.getDescriptor(CLIENT_CONFIG);
        // False if the descriptor is missing or the value or write is refused; true only means the
        // write was started.
        return descr != null && descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && gatt.writeDescriptor(descr);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(running=" + running + ", done=" + done + ")";
    }
}
