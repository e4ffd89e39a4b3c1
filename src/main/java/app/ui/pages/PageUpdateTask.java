/*
 * Finishes Hue bridge pairing when create is true, and does nothing otherwise. It stops pairing,
 * and if the page has no network yet it creates, initializes and registers one. It then stores the
 * bridge MAC and the name on the network, links the bridge, closes the pairing page and opens the
 * network.
 */
package app.ui.pages;

import app.gateway.hue.HueGateway;
import app.model.FirmwareGrade;
import app.core.model.Unit;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

public final class PageUpdateTask implements Runnable
{

    public final boolean create;
    public final String name;
    public PageUpdateTask(final HuePairingPage thePage, final boolean isOK, final String theName)
    {
        page=thePage;
        create=isOK;
        name=theName;
    }


    @Override
    public final void run() {
        HuePairingPage p=this.page;
        boolean createNetwork = this.create;
        String name = this.name;
        // add new network with bridge backend
        if (createNetwork) {

            p.stopPairing();
            p.progressBar.setAlpha(0.0f);

            if (p.gateway == null) {
                p.gateway = Casa.instance.domain.createNetwork();
                p.gateway.initializeAsNew(FirmwareGrade.FirmwareGradeRegular);
                Casa.instance.domain.addNetwork(p.gateway);
            }

            HueGateway b = p.bridge;
            Unit gateway = p.gateway;

            gateway.setHueMac(b.mac);
            // Listeners are notified only when the stored name actually changes.
            if (!Objects.equals(name, gateway.hueUsername)) {
                gateway.hueUsername = name;
                gateway.notifyChanged();
            }

            b.setNetwork(gateway);

            UiUtils.closePage(Casa.instance, p.parentPage, p);
            Casa.instance.mainUi.openNetwork(p.gateway, true);
        }

    }
    public final HuePairingPage page;
}
