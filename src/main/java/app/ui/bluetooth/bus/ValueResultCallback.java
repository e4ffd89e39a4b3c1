/*
 * Callback for a dialog or request that ends with a value.
 */
package app.ui.bluetooth.bus;

/**
 * Answer of a dialog or request that yields a value: ok, and the value entered or received.
 */
public interface ValueResultCallback {
    void onResult(boolean ok, Object value);
}
