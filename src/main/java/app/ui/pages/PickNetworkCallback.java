/*
 * Filters the networks offered to the found devices. It rejects demo networks and networks without
 * manager rights, and when page.commonSite is set, the network's grade must be that same object,
 * since == compares references.
 */
package app.ui.pages;

import app.core.model.Unit;

/**
 * Networks offered for the found devices: managed, not the demo, and of the devices' common grade
 * when they share one.
 */
public final class PickNetworkCallback implements NetworkFilter {
    public final DeviceFoundFragment page;

    public PickNetworkCallback(DeviceFoundFragment page) {
        this.page = page;
    }

    @Override
    public final boolean accept(Unit network) {
        return !network.isDemo() && network.isManager() && (this.page.commonSite == null || network.grade == this.page.commonSite);
    }
}
