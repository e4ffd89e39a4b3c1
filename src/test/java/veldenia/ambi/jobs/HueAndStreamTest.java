package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.HueBridgeStandIn;
import veldenia.ambi.hosts.LampStandIn;

/** J39 Hue bridge and J41 bridge streams. */
@RunWith(RobolectricTestRunner.class)
public class HueAndStreamTest {
    /** Wi-Fi shows as connected, as the app needs before it looks for bridges. */
    static void wifiUp(AppDriver d) {
        ConnectivityManager cm = d.casa.connectivityManager;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        d.idle();
    }

    /** J39: a found bridge is paired by its link button into a new network; its light becomes a unit, and a level set in the app reaches the bridge. */
    @Test
    public void hueBridgeIsPairedAndItsLightMirrored() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        bridge.start();
        bridge.configure(RuntimeEnvironment.getApplication());
        int light = bridge.addLight("Desk", "Extended color light", "LCT015");
        LampStandIn radio = LampStandIn.install(RuntimeEnvironment.getApplication());
        try (AppDriver d = AppDriver.startAccepted()) {
            wifiUp(d);
            boolean ok = d.await(() -> d.view(R.id.hue_pair) != null, 10000);
            veldenia.ambi.pages.UI ui = d.casa.mainUi;
            for (app.gateway.hue.HueGateway g : d.casa.hueConnector.getGateways()) System.out.println("DBG gw " + g.status + " disposed=" + g.disposed + " net=" + g.network);
            System.out.println("DBG busy=" + ui.pageBusy + " bt=" + ui.bluetoothConnector + " susp=" + (ui.bluetoothConnector == null ? null : ui.bluetoothConnector.suspended) + " scanner=" + ui.scannerPage + " ticks=" + ui.scanTicks + " notif=" + d.casa.domain.deviceNotificationDisabled + " open=" + ui.hasOpenPage());
            assertTrue(d.screen(), ok);
            d.tap(R.id.hue_pair);
            d.idleFor(2000);
            assertNotNull(d.view(R.id.hue_pair));
            bridge.pressLinkButton();
            assertTrue(d.screen(), d.await(() -> d.casa.domain.currentNetwork != null
                    && d.casa.domain.currentNetwork.hueUsername != null, 10000));
            app.core.model.Unit network = d.casa.domain.currentNetwork;
            assertEquals(bridge.mac.replace(":", ""), network.hueMac);
            assertTrue(bridge.users.contains(network.hueUsername));
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), "Desk") != null, 10000));
            d.tapText("Desk");
            assertTrue(d.await(() -> {
                try {
                    return bridge.state(light).getBoolean("on");
                } catch (Exception e) {
                    return false;
                }
            }, 10000));
        } finally {
            radio.close();
            bridge.stop();
        }
    }
}
