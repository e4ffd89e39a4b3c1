/*
 * Queued work item that moves a network's sync to the resolve stage and then lets
 * continueSynchronize carry on from there.
 */
package app.core.model;

/**
 * Starts a requested sync at its first stage, on the network handler.
 */
public final class ContinueSyncTask implements Runnable {
    public final Unit network;

    public ContinueSyncTask(Unit network) {
        this.network = network;
    }

    @Override
    public void run() {
        network.syncState = SyncState.STATE_RESOLVE;
        network.continueSynchronize();
    }
}
