/*
 * On successful feedback, clears the domain's network. It then walks the page's devices and, when
 * one is set, the units of the page's pairing network, and hands each fixture to addWithLinked
 * together with one shared list.
 */
package app.ui.pages;

import app.device.Device;
import app.cloud.FeedbackCallback;
import app.model.Fixture;
import app.model.Unit;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Handles cloud feedback for a DevicePage. The check button is refreshed whether or not the
 * feedback succeeded.
 */
public final class NetworkRefreshCallback implements FeedbackCallback {
    public final DevicePage page;

    @Override // app.cloud.FeedbackCallback
    public final void onFeedback(boolean z) {
        DevicePage deviceScreen = this.page;
        Objects.requireNonNull(deviceScreen);
        if (z) {
            Casa.instance.domain.setNetwork(null);
            ArrayList<Fixture> arrayList = new ArrayList<>();
            // The time is taken once, so every addWithLinked call in this pass gets the same
            // value.
            long currentTimeMillis = System.currentTimeMillis();
            Iterator<Device> it = deviceScreen.devices.iterator();
            while (it.hasNext()) {
                deviceScreen.addWithLinked(it.next().getFixture(), arrayList, currentTimeMillis);
            }
            app.core.model.Unit network2 = deviceScreen.pairingNetwork;
            if (network2 != null) {
                Iterator it2 = ((ArrayList) network2.getUnits()).iterator();
                while (it2.hasNext()) {
                    Unit unit = (Unit) it2.next();
                    // In a demo pairing network, units whose fixture type id is below 1000 are
                    // skipped: id 999 is skipped, while 1000 is added.
                    if (deviceScreen.pairingNetwork.isDemo() && unit.fixtureType.id < 1000) {
                        continue;
                    }
                    deviceScreen.addWithLinked(unit.fixtureType, arrayList, currentTimeMillis);
                }
            }
        }
        deviceScreen.updateCheckButton();
    }

    public NetworkRefreshCallback(DevicePage deviceScreen) {
        this.page = deviceScreen;
    }
}
