/*
 * Cloud result callback with two constructors. The page constructor forwards every result to a
 * SiteSaveCallback on the UI thread. The view constructor, on success, detaches the view's network
 * from the site on the UI thread and then refreshes the site and the grid.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.Site;
import app.util.UiUtils;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/**
 * Cloud answer for a site change. From the site page it is the save or create result; from a
 * network cell of a site grid in edit mode it is the network's data, after which the network
 * leaves the site.
 */
public final class SiteCallback implements ResultCallback {
    public final SitePage2 page;
    public final UnitView view;
    public final Site site;

    public SiteCallback(SitePage2 page) {
        this.page = page;
        this.view = null;
        this.site = null;
    }

    public SiteCallback(UnitView view, Site site) {
        this.page = null;
        this.view = view;
        this.site = site;
    }

    @Override
    public final void onResult(final ResultCode result, Object data) {
        // The page path returns early; the view fields are null on that path.
        if (page != null) {
            Casa.instance.runOnUiThread(new SiteSaveCallback(page, result));
            return;
        }
        Casa.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The network is read from the cell when the answer arrives, and a missing cell
                // counts as a failure.
                Unit network = view.cell != null ? view.cell.network : null;
                // A failed call, or a missing network or site, shows the modify-failed alert and
                // changes nothing.
                if (result != ResultCode.ResultOk || network == null || site == null) {
                    UiUtils.showDialog(Casa.instance, "SitePageAlert", R.string.site_modify_failed, R.string.btn_ok, null, -1, null);
                    return;
                }
                // Local state changes in this order: the site's network list, then the network's
                // own site link, then a synchronize of the network.
                site.networks.remove(network);
                network.setSite(null, true);
                network.synchronize(null);
                // With the network gone, the site recomputes its limits and its domain is told
                // that the sites changed.
                site.refreshLimits();
                site.domain.onSitesChanged();
                UnitGridPage gridPage = view.gridPage;
                if (gridPage != null) {
                    // The grid is updated only when the view still belongs to one.
                    gridPage.setNetworkSite(null, site, null);
                    gridPage.refreshGrid();
                }
            }
        });
    }
}
