/*
 * Receives each UpdateState step, with its progress, during a firmware update.
 */
package app.bluetooth.device;

/**
 * A page following a firmware update; called on the UI thread. progress runs from 0 to 1.
 */
public interface NetworkListener {
    void onUpdateProgress(UpdateState state, float progress);
}
