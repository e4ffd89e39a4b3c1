/*
 * Reordering the constants changes the stage order that continueSynchronize follows.
 */
package app.core.model;

/**
 * Stage of a network's cloud sync. continueSynchronize works through the stages in this order.
 */
public enum SyncState {
    STATE_NONE,
    STATE_STARTED,
    STATE_RESOLVE,
    STATE_LOGIN,
    STATE_UPLOAD_IMAGES,
    STATE_SYNC,
    STATE_DOWNLOAD_IMAGES
}
