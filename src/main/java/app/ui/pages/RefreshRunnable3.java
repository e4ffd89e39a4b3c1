/*
 * A Runnable that first reloads the network list page's networks and then rebuilds its list from
 * them, in that order.
 */
package app.ui.pages;

/**
 * Rebuilds the network list on the UI thread from the domain's networks.
 */
public final class RefreshRunnable3 implements Runnable {
    public final NetworkListPage page;

    public RefreshRunnable3(NetworkListPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.reloadNetworks();
        page.rebuildList();
    }
}
