package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        // Clearing first leaves the Wi-Fi entry as the only network the shadow reports; a network
        // from an earlier setup would otherwise stay visible.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        // Both the per-type lookup and the active network are set, so the app sees Wi-Fi whichever
        // way it queries.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The broadcast tells connectivity receivers to react now, and idle runs the work they
        // queue.
        d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        d.idle();
    }

    /**
     * J39: a found bridge is paired by its link button into a new network; its light becomes a
     * unit that follows the bridge, and levels set in the app reach the bridge.
     */
    @Test
    public void hueBridgeIsPairedAndItsLightMirrored() throws Exception {
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        bridge.start();
        bridge.configure(RuntimeEnvironment.getApplication());
        LampStandIn radio = LampStandIn.install(RuntimeEnvironment.getApplication());
        // The fixture the app falls back to for a light whose model it does not know.
        CloudServer.start();
        // Fixture 1 has a single 8-bit dimmer channel with default 255, so the unknown light maps
        // to a plain dimmable unit.
        CloudServer.putFixture(1, new JSONObject("{\"id\":1,\"type\":0,\"vendor\":\"Veldenia\",\"model\":\"Dimmable light\","
                + "\"stateLength\":8,\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}"), null);
        try (AppDriver d = AppDriver.startAccepted()) {
            wifiUp(d);
            // The status loop offers a found, unpaired bridge after a few ticks.
            d.idleFor(4000);
            assertTrue(d.screen(), d.await(() -> d.view(R.id.hue_pair) != null, 10000));
            d.tap(R.id.hue_pair);
            // The bridge refuses the page's attempts until its link button is pressed.
            assertFalse(d.await(() -> !bridge.users.isEmpty(), 1500));
            bridge.pressLinkButton();
            assertTrue(d.screen(), d.await(() -> d.casa.domain.currentNetwork != null
                    && d.casa.domain.currentNetwork.hueUsername != null, 10000));
            app.core.model.Unit network = d.casa.domain.currentNetwork;
            // The network keeps the bridge MAC without colons, so "aa:bb" is stored as "aabb".
            assertEquals(bridge.mac.replace(":", ""), network.hueMac);
            assertTrue(bridge.users.contains(network.hueUsername));
            // A light added at the bridge shows in the open grid.
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), d.app.getString(R.string.lamps_emptyNote)) != null, 10000));
            int light = bridge.addLight("Desk", "Extended color light", "LCT015");
            bridge.setState(light, new JSONObject().put("on", true));
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), "Desk") != null, 5000));
            d.idleFor(500);
            ControlTest.closeHelp(d);
            app.model.Unit desk = ControlTest.unit("Desk");
            assertEquals(light, desk.hueId);
            // The light was only switched on with no brightness given, and the unit is expected to
            // reach full level 1.
            assertTrue(d.await(() -> desk.getAverageLevel() == 1f, 5000));
            // A change made at the bridge is mirrored into the unit.
            bridge.setState(light, new JSONObject().put("bri", 64));
            // Bridge brightness tops out at 254, so bri 64 should mirror as 64/254 ≈ 0.252, within
            // 0.01.
            assertTrue(d.await(() -> Math.abs(desk.getAverageLevel() - 64 / 254f) < 0.01f, 5000));
            // Levels set in the app go to the bridge.
            ControlTest.tapCell(d, ControlTest.cell(d, "Desk"));
            assertTrue(d.await(() -> !on(bridge, light), 5000));
            ControlTest.closeHelp(d);
            // A 60 px swipe to the right raises the level, and level > 0.1 confirms it did before
            // the bridge is checked.
            ControlTest.swipe(d, ControlTest.cell(d, "Desk"), 60, 0);
            float level = desk.getAverageLevel();
            assertTrue(level > 0.1f);
            // The app level is scaled back by 254 and must match bri within 1; for example, level
            // 0.5 expects bri near 127.
            assertTrue(d.await(() -> on(bridge, light) && Math.abs(bri(bridge, light) - level * 254) <= 1, 5000));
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
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network stored = NetworkTest.createNetwork(d, "Office", "Open", "admin@example.com", "secret1");
            d.idleFor(500);
            ControlTest.closeHelp(d);
            // More tab, Gateways, "this device as gateway", and its switch on the gateway page.
            d.root().findViewById(6021).performClick(); // MainPage's More tab
            d.idleFor(300);
            // The gateway row and the switch on the gateway page share one id, so the second tap
            // below hits the switch on the page this tap opened.
            d.tap(R.id.more_gateways).tap(R.id.more_gateway);
            d.idleFor(300);
            d.tap(R.id.more_gateway);
            String token = d.casa.domain.token;
            // Waits until the cloud bridge has seen an "open" message carrying this network's id
            // and this device's token, which shows the wire is up.
            assertTrue(d.await(() -> CloudServer.bridge().stream().anyMatch(t -> "open".equals(t.optString("type"))
                    && stored.id.equals(t.optString("network")) && token.equals(t.optString("token"))), 10000));
            // The cloud's network document must also name this device's token as its gateway.
            assertTrue(d.await(() -> CloudServer.network(stored.id).doc.optJSONObject("gateway") != null
                    && token.equals(CloudServer.network(stored.id).doc.optJSONObject("gateway").optString("token")), 10000));
            // Captured before the rename so the final check proves this same object is updated in
            // place.
            app.core.model.Unit network = d.casa.domain.currentNetwork;

            // Another device logs in with the manager password and stores a renamed copy.
            String base = CloudServer.url() + "/api/network/" + stored.id;
            String session = call("POST", base + "/session", null, new JSONObject().put("password", "secret1")).getString("session");
            // Round-tripping through toString gives a copy, so the edits do not touch the server's
            // stored document. The edits add the changed flag and a foreign token.
            JSONObject doc = new JSONObject(CloudServer.network(stored.id).doc.toString())
                    .put("name", "Office 2").put("changed", true).put("token", "another-device");
            assertEquals("MERGED", call("PUT", base, session, doc).getString("status"));
            assertTrue(d.await(() -> "Office 2".equals(network.name), 10000));
            // Receiving a rename from another client must not take the gateway role off this
            // phone.
            assertTrue(network.isGatewayOnThisDevice());
        }
    }

    /** A cloud request as another device makes it. */
    static JSONObject call(String method, String url, String session, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        // Only requests made after logging in carry the bearer session; the session request itself
        // sends none.
        if (session != null) {
            c.setRequestProperty("Authorization", "Bearer " + session);
        }
        // Every call sends a JSON body, and output must be enabled before getOutputStream is used.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // A non-200 response fails here before the body is read, since reading the input stream of
        // an error response would throw.
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * JSON errors become AssertionError, so lambdas passed to await can call this without
     * declaring checked exceptions.
     */
    static boolean on(HueBridgeStandIn bridge, int light) {
        try {
            return bridge.state(light).getBoolean("on");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps errors like on, so a missing "bri" fails the test instead of needing a checked
     * exception.
     */
    static int bri(HueBridgeStandIn bridge, int light) {
        try {
            return bridge.state(light).getInt("bri");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
