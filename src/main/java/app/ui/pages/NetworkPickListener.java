/*
 * Ignores a pick when there is no site, when the filter rejects the network, or when the site
 * already lists it, so a network is never added twice. A valid network is added to the site's
 * list, given the site, and activated. The site then recomputes its limits, the domain is told
 * that sites changed, and the page is pointed at the site before the grid is redrawn.
 */
package app.ui.pages;

import android.view.View;

import app.core.model.Unit;
import app.model.Site;

/**
 * Result of the unit grid's network picker: the chosen network joins the grid's site.
 */
public final class NetworkPickListener implements View.OnClickListener {
    public final UnitGridPage page;
    public final NetworkFilter filter;

    public NetworkPickListener(UnitGridPage page, NetworkFilter filter) {
        this.page = page;
        this.filter = filter;
    }

    @Override
    public final void onClick(View view) {
        // A cancelled list reports a view tagged "cancel"; only a network tag is a pick.
        if (!(view.getTag() instanceof Unit)) {
            return;
        }
        Unit network = (Unit) view.getTag();
        Site site = page.site;
        if (site == null || !filter.accept(network) || site.networks.contains(network)) {
            return;
        }
        site.networks.add(network);
        network.setSite(site, true);
        network.activate();
        site.refreshLimits();
        site.domain.onSitesChanged();
        page.setNetworkSite(null, site, null);
        page.refreshGrid();
    }
}
