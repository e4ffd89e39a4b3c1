/*
 * Keeps the page, but accept reads only the network: it passes when isDemo is false and isManager
 * is true.
 */
package app.ui.pages;

import app.core.model.Unit;

/**
 * Networks offered for managing found devices one by one: any managed network but the demo.
 */
public final class ManageNetworkCallback implements NetworkFilter {
    public final DeviceFoundFragment page;

    public ManageNetworkCallback(DeviceFoundFragment page) {
        this.page = page;
    }

    @Override
    public final boolean accept(Unit network) {
        return !network.isDemo() && network.isManager();
    }
}
