/*
 * Reports whether a Bluetooth command succeeded.
 */
package app.bluetooth.device;

/**
 * Outcome of a Bluetooth command.
 */
public interface ResultCallback {
    void onResult(boolean ok);
}
