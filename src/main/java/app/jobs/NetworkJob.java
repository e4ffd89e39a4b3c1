/*
 * Runs one image download for its network; when the download reports back, the owner it names is
 * told it changed.
 */
package app.jobs;

import app.core.model.Unit;

/**
 * Queued on a network's gateway link: once the network is started, the images it refers to but
 * does not hold yet are fetched, and the network's views are redrawn.
 */
public final class NetworkJob implements Runnable {
    public final Unit network;

    public NetworkJob(Unit network) {
        this.network = network;
    }

    @Override
    public void run() {
        network.downloadImages(network, (result, owner) -> owner.notifyChanged());
    }
}
