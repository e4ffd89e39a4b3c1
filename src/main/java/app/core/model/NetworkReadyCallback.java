/*
 * Single-method listener that receives the Unit that has become ready.
 */
package app.core.model;

/**
 * Told when a network is ready for use, for example once its key store holds the site keys.
 */
public interface NetworkReadyCallback {
    void onReady(Unit network);
}
