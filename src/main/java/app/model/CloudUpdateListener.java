/*
 * Single-method callback that receives whether the cloud upload succeeded.
 */
package app.model;

/**
 * Told how uploading a network's changes to the cloud ended (NetworkUpdater).
 */
public interface CloudUpdateListener {
    void onUpdated(boolean success);
}
