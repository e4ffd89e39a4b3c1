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
import veldenia.ambi.hosts.CloudServer;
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
        bridge.setState(light, new JSONObject().put("on", true));
        LampStandIn radio = LampStandIn.install(RuntimeEnvironment.getApplication());
        // The fixture the app falls back to for a light whose model it does not know.
        CloudServer.start();
        CloudServer.putFixture(1, new JSONObject("{\"id\":1,\"type\":0,\"vendor\":\"Veldenia\",\"model\":\"Dimmable light\","
                + "\"stateLength\":8,\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}"), null);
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
            d.idleFor(500);
            ControlTest.closeHelp(d);
            app.model.Unit desk = ControlTest.unit("Desk");
            assertEquals(light, desk.hueId);
            assertTrue(d.await(() -> desk.getAverageLevel() == 1f, 5000));
            // Levels set in the app go to the bridge, and its polls keep them.
            ControlTest.tapCell(d, ControlTest.cell(d, "Desk"));
            assertTrue(d.await(() -> !on(bridge, light), 5000));
            ControlTest.closeHelp(d);
            ControlTest.swipe(d, ControlTest.cell(d, "Desk"), 60, 0);
            assertTrue(d.await(() -> on(bridge, light), 5000));
            float level = desk.getAverageLevel();
            assertTrue(d.await(() -> Math.abs(bri(bridge, light) - level * 254) <= 2, 5000));
            d.idleFor(3000);
            assertEquals(level, desk.getAverageLevel(), 0.01f);
            // A change made at the bridge is mirrored into the unit.
            bridge.setState(light, new JSONObject().put("bri", 64));
            assertTrue(d.await(() -> Math.abs(desk.getAverageLevel() - 64 / 254f) < 0.02f, 10000));
        } finally {
            radio.close();
            bridge.stop();
        }
    }

    /**
     * J41: with this phone as the network's gateway its wire on the bridge websocket is open; a
     * network stored by another device makes the wire receive "changed" and the app syncs it.
     */
    @Test
    public void storeByAnotherDeviceReachesTheOpenWire() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network stored = NetworkTest.createNetwork(d, "Office", "Open", "admin@example.com", "secret1");
            d.idleFor(500);
            ControlTest.closeHelp(d);
            d.root().findViewById(6021).performClick();
            d.idleFor(500);
            System.out.println("SCREEN1\n" + d.screen());
            d.tap(R.id.more_gateways);
            d.idleFor(500);
            System.out.println("SCREEN2\n" + d.screen());
            d.tap(R.id.more_gateway);
            d.idleFor(500);
            System.out.println("SCREEN3\n" + d.screen());
            d.tap(R.id.more_gateway);
            assertTrue(d.await(() -> CloudServer.bridge().stream().anyMatch(t -> "open".equals(t.optString("type"))
                    && stored.id.equals(t.optString("network"))), 10000));
            app.core.model.Unit network = d.casa.domain.currentNetwork;
            assertTrue(network.isGatewayOnThisDevice());

            // Another device logs in with the manager password and stores a renamed copy.
            String base = CloudServer.url() + "/api/network/" + stored.id;
            String session = call("POST", base + "/session", null, new JSONObject().put("password", "secret1")).getString("session");
            JSONObject doc = new JSONObject(CloudServer.network(stored.id).doc.toString())
                    .put("name", "Office 2").put("changed", true).put("token", "another-device");
            assertEquals("MERGED", call("PUT", base, session, doc).getString("status"));
            assertTrue(d.await(() -> "Office 2".equals(network.name), 10000));
        }
    }

    /** A cloud request as another device makes it. */
    static JSONObject call(String method, String url, String session, JSONObject body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (session != null) {
            c.setRequestProperty("Authorization", "Bearer " + session);
        }
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    static boolean on(HueBridgeStandIn bridge, int light) {
        try {
            return bridge.state(light).getBoolean("on");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int bri(HueBridgeStandIn bridge, int light) {
        try {
            return bridge.state(light).getInt("bri");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
