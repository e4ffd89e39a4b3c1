/*
 * Handles the reply to a fetch of one place. A successful JSON reply is parsed and merged into the
 * existing Site object, the list page is closed, and the main page is switched to that place.
 * Merging copies fields into the existing object rather than replacing it, so references to it see
 * the new data, and its networks are pointed back at it. Any other result shows a failure dialog.
 */
package app.ui.pages;

import veldenia.ambi.R;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.Site;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class SiteFetchTask implements Runnable {

    public final SiteListPage owner;
    public final ResultCode result;
    public final Object response;
    public final Site site;

    @Override // java.lang.Runnable
    public final void run() {
        PopupFragment page = this.owner;
        ResultCode result = this.result;
        Object response = this.response;
        Site site = this.site;
        if (result == ResultCode.ResultOk && (response instanceof JSONObject)) {
            JSONObject json = (JSONObject) response;
            try {
                // The known id is written into the reply before parsing so the parsed place
                // carries the same id. A JSONException here is ignored.
                json.put("id", site.id);
            } catch (JSONException ignored) {
            }
            Site fetched = Site.fromJson(json, site.domain, true);
            byte[] buffer = UiUtils.EMPTY_BYTES;
            // Fields are copied only when Objects.equals reports a difference. The network list is
            // replaced wholesale, and each network is attached to the existing site before the
            // limits are zeroed, refreshLimits runs and the domain is notified.
            if (!Objects.equals(site, fetched)) {
                Log2.debug(site + " fillFrom: target=" + fetched);
                site.id = fetched.id;
                site.name = fetched.name;
                site.address = fetched.address;
                site.icon = fetched.icon;
                site.networks.clear();
                site.networks.addAll(fetched.networks);
                for (Unit network : site.networks) {
                    network.setSite(site, false);
                }
                site.maxPosition = 0;
                site.maxIndex = 0;
                site.refreshLimits();
                site.domain.onSitesChanged();
            }
            UiUtils.closePage(Casa.instance, page.parentPage, page);
            UI ui = Casa.instance.mainUi;
            Log2.debug(ui + "openSite");
            site.updateNetworks();
            MainPage mainPage = ui.getMainPage(false);
            if (mainPage != null) {
                // If the main page already shows this place, nothing is switched. Otherwise the
                // old place reloads its networks, and the selected network is deactivated unless
                // its gateway is on this device. The network selection is then cleared before the
                // new place is selected.
                if (site != mainPage.groupModel) {
                    if (mainPage.groupModel != null) {
                        mainPage.groupModel.reloadNetworks();
                    }
                    mainPage.groupModel = site;
                    if (mainPage.unitModel != null) {
                        if (!mainPage.unitModel.isGatewayOnThisDevice()) {
                            mainPage.unitModel.deactivate();
                        }
                        mainPage.unitModel = null;
                        mainPage.refreshTabs(false);
                        Casa.instance.mainUi.setSelectedNetwork(null, false);
                    }
                    Casa.instance.mainUi.setSelectedGroup(mainPage.groupModel);
                    if (mainPage.groupModel != null) {
                        mainPage.groupModel = site;
                        site.updateNetworks();
                    }
                    mainPage.showMain(mainPage.groupModel == null);
                }
                ui.returnToMainPage();
                return;
            }
            // When there is no main page yet, one is opened for this place.
            ui.openMainPage(null, site, true);
            return;
        }
        // Reached for any non-OK result, or for a reply that is not a JSONObject.
        UiUtils.alertShowing = false;
        UiUtils.showDialog(Casa.instance, "SiteListPageAlert", R.string.site_get_failed, R.string.btn_ok, null, -1, null);
    }

    public SiteFetchTask(SiteListPage sitePage, ResultCode resultCode, Object response, Site site) {
        this.owner = sitePage;
        this.result = resultCode;
        this.response = response;
        this.site = site;
    }
}
