/*
 * Receives each UnpairState an UnpairCommand reports for its target.
 */
package app.bluetooth.device;

public interface UnpairListener {
    void onUnpairStateChanged(UnpairState state);
}
