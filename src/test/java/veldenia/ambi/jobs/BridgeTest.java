package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.HueBridgeStandIn;
import veldenia.ambi.hosts.LampStandIn;

/** J38, J39, J41: DALI bus, Hue bridge and the cloud bridge stream. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    LampStandIn radio;

    @Before
    public void radio() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        radio = LampStandIn.install(RuntimeEnvironment.getApplication());
        DeviceTest.serveFixtures();
    }

    @After
    public void off() {
        radio.close();
    }

    /** The phone is on Wi-Fi (Hue bridges are looked for on the local network). */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(cm.getActiveNetwork(), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    static boolean on(HueBridgeStandIn bridge, int light) {
        try {
            return bridge.state(light).getBoolean("on");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void hueBridgePairedIntoNewNetwork() throws Exception {
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        bridge.start();
        try {
            bridge.configure(RuntimeEnvironment.getApplication());
            int light = bridge.addLight("Hue go", "Extended color light", "LLC020");
            wifi();
            try (AppDriver d = AppDriver.startAccepted()) {
                // the status loop offers the discovered bridge; its link button lets the app in
                assertTrue(d.await(() -> d.page("HueGatewayPage") != null && d.view(R.id.hue_pair) != null, 10000));
                bridge.pressLinkButton();
                d.tap(R.id.hue_pair);
                assertTrue(d.await(() -> d.view(R.id.unit_grid) != null && d.findText(d.root(), "Hue go") != null, 10000));
                assertEquals(1, bridge.users.size());
                app.core.model.Unit network = veldenia.ambi.ui.Casa.instance.domain.currentNetwork;
                assertEquals(bridge.mac.replace(":", ""), network.hueMac);
                app.model.Unit unit = network.getUnits().get(0);
                assertTrue(d.await(() -> unit.online, 5000));
                ((androidx.fragment.app.DialogFragment) d.page("UnitGridHelp")).getDialog().cancel();
                // a tap on the mirrored light switches the bridge's light on
                DeviceTest.tapCell(d, "Hue go");
                assertTrue(d.await(() -> on(bridge, light), 5000));
                // a change made at the bridge shows in the app once the sent state is no longer pending (7 s)
                bridge.setState(light, new JSONObject().put("bri", 127));
                assertTrue(d.await(() -> Math.abs(unit.getAverageLevel() - 0.5f) < 0.05f, 12000));
            }
        } finally {
            bridge.stop();
        }
    }

    /** Makes an open network on the add page, as a user does (it is stored in the cloud); its lamp grid opens. */
    static CloudServer.Network newNetwork(AppDriver d) {
        d.tap(R.id.networks).tap(R.id.networks_add);
        DeviceTest.tapInDialog(d, "Regular firmware");
        d.type(R.id.network_page_name, "Office");
        d.tap(R.id.network_page_type_container).tapText("Open");
        d.type(R.id.network_page_email, "admin@example.com").type(R.id.network_page_managerpw, "secret1");
        d.tap(R.id.actionBarRight);
        assertTrue(d.await(() -> d.page("NetworkPage") == null && !CloudServer.networks().isEmpty(), 10000));
        assertTrue(d.await(() -> d.page("UnitGridHelp") != null, 5000));
        ((androidx.fragment.app.DialogFragment) d.page("UnitGridHelp")).getDialog().cancel();
        d.idle();
        return CloudServer.networks().values().iterator().next();
    }

    /** A request to the cloud server as another phone sends it; returns the answer. */
    static JSONObject cloud(String method, String path, String session, JSONObject body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(CloudServer.url() + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (session != null) {
            c.setRequestProperty("Authorization", "Bearer " + session);
        }
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    public void gatewayWireHearsChangesMadeElsewhere() throws Exception {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = newNetwork(d);
            d.root().findViewById(6021).performClick();
            d.idle();
            // this phone becomes the network's gateway: its wire opens on the bridge websocket
            d.tap(R.id.more_gateways).tap(R.id.more_gateway).tap(R.id.more_gateway);
            assertTrue(d.await(() -> CloudServer.bridge().stream().anyMatch(t -> "open".equals(t.optString("type"))
                    && network.id.equals(t.optString("network"))), 10000));
            app.core.model.Unit net = veldenia.ambi.ui.Casa.instance.domain.currentNetwork;
            assertTrue(d.await(() -> net.gatewayLink.connection != null && net.gatewayLink.connection.isConnected(), 5000));
            // another phone stores a change: the server tells the wire, and the app syncs it
            JSONObject session = cloud("POST", "network/" + network.id + "/session", null,
                    new JSONObject().put("password", "secret1").put("token", "other-phone"));
            JSONObject doc = new JSONObject(CloudServer.network(network.id).doc.toString());
            doc.put("name", "Office 2").put("changed", true).put("token", "other-phone").put("revision", CloudServer.network(network.id).revision);
            assertEquals("MERGED", cloud("PUT", "network/" + network.id, session.getString("session"), doc).getString("status"));
            assertTrue(d.await(() -> "Office 2".equals(net.name), 10000));
        }
    }

    @Test
    public void daliBusOfGateway() throws Exception {
        CloudServer.putFixture(5, new JSONObject("{\"id\":5,\"type\":6,\"vendor\":\"Veldenia\",\"model\":\"DALI gateway\",\"mode\":\"DALI Gateway\","
                + "\"stateLength\":8,\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}"), null);
        veldenia.ambi.hosts.BtLamp gateway = radio.addDaliGateway(5, 3, 7);
        try (AppDriver d = AppDriver.startAccepted()) {
            assertTrue(d.await(() -> d.page("DeviceFoundPage") != null, 10000));
            d.tap(R.id.found_device_button_view);
            assertTrue(d.await(gateway::isPaired, 10000));
            assertTrue(d.await(() -> d.page("UnitGridHelp") != null, 10000));
            ((androidx.fragment.app.DialogFragment) d.page("UnitGridHelp")).getDialog().cancel();
            assertTrue(d.await(() -> d.page("updateNotify") != null, 10000));
            DeviceTest.tapInDialog(d, d.app.getString(R.string.btn_remindLater));
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_devices);
            assertTrue(d.await(() -> d.findText(d.root(), "DALI gateway") != null, 5000));
            DeviceTest.longPressText(d, "DALI gateway");
            DeviceTest.tapInDialog(d, d.app.getString(R.string.btn_more_info));
            d.await(() -> false, 5000);
            System.out.println("DALI0 " + d.page("DALIPage") + "\n" + d.screen());
        }
    }
}
