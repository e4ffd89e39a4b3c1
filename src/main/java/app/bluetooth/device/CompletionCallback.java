/*
 * Single-method callback reporting an operation's success or failure as a boolean.
 */
package app.bluetooth.device;

/**
 * Told once whether a multi-step operation (login, init, unpair confirmation) completed.
 */
public interface CompletionCallback {
    void onComplete(boolean ok);
}
