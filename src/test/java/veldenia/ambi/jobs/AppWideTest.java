/*
 * Tests the app-wide handlers by seeding the local hosts first and then driving the started app.
 * serverInit and cloudNetwork put init entries and networks into the CloudServer's state before
 * AppDriver.start, so the app's first requests already see them. Results are read from the Casa
 * activity's fields, from dialogs found by fragment tag, and from Robolectric shadows of the
 * Bluetooth adapter, ConnectivityManager and WebView. Waits use await because lamp, bridge and
 * server answers come on other threads.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import app.model.VariantConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.HueBridgeStandIn;
import veldenia.ambi.hosts.LampStandIn;
import veldenia.ambi.ui.Casa;

/** The start and app-wide handlers: status loop, Bluetooth and connectivity results, power-off, analytics, about pages, help. */
@RunWith(RobolectricTestRunner.class)
public class AppWideTest {
    /** The window of the dialog shown under this tag (waits for it). */
    static View dialog(AppDriver d, String tag) {
        // Waits up to 8 s; the instanceof check also rejects a missing page or one that is not a
        // dialog.
        d.await(() -> d.page(tag) instanceof DialogFragment && ((DialogFragment) d.page(tag)).getDialog() != null, 8000);
        DialogFragment f = d.page(tag);
        assertNotNull("no dialog " + tag + "\n" + d.screen(), f);
        // A dialog has its own window, so its views are not under root(); callers search this view
        // instead.
        return f.getDialog().getWindow().getDecorView();
    }

    static void tapIn(AppDriver d, View root, String text) {
        View v = d.findText(root, text);
        assertNotNull("no \"" + text + "\"", v);
        // Climbs to the nearest clickable ancestor as AppDriver.tapText does, but searches only
        // inside the given root.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        d.idle();
    }

    static void serverInit(String key, JSONObject value) throws Exception {
        CloudServer.start();
        synchronized (CloudServer.state()) {
            // The key names an entry of the server's init data; the tests use "update" and "motd".
            CloudServer.state().init.put(key, value);
        }
    }

    /** An open network kept by the cloud (the demo network's units and scenes), not yet known to the app. */
    static CloudServer.Network cloudNetwork(String uuid, String name) throws Exception {
        CloudServer.start();
        JSONObject doc;
        // The content is the app's own demo network document, read from its raw resource as UTF-8
        // JSON.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.demo_network)) {
            doc = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        synchronized (CloudServer.state()) {
            CloudServer.Network network = new CloudServer.Network(CloudServer.state().newId());
            network.uuid = uuid;
            network.revision = 1;
            // The document's name, type, uuid, id and revision are overwritten so that they agree
            // with the record: the same uuid and id, and revision 1.
            network.doc = doc.put("name", name).put("type", 3).put("uuid", uuid).put("id", network.id).put("revision", 1);
            CloudServer.state().networks.put(network.id, network);
            return network;
        }
    }

    /**
     * J2: the 1 s status loop offers no app older than this one, shows the server's message, then
     * the popup for a lamp found nearby.
     */
    @Test
    public void statusLoopShowsMessageThenFoundLamp() throws Exception {
        // The lamp host is installed and given a lamp before the app starts, so the first scan can
        // find it.
        LampStandIn lamps = LampStandIn.install(RuntimeEnvironment.getApplication());
        lamps.addLamp(1);
        // The offered version is older than the installed app, so no Update dialog is expected.
        serverInit("update", new JSONObject().put("version", "20000101"));
        serverInit("motd", new JSONObject().put("subject", "Hello").put("message", "Maintenance tonight").put("published", 42));
        try (AppDriver d = AppDriver.startAccepted()) {
            View motd = dialog(d, "MOTD");
            assertNull(d.page("Update"));
            assertNotNull(d.findText(motd, "Maintenance tonight"));
            tapIn(d, motd, "OK");
            // OK stores the message's published value, 42 here, as the last shown message.
            assertEquals(42, d.casa.domain.shownMOTD);
            // The found-lamp popup comes after the message has been closed.
            assertTrue(d.await(() -> d.page("DeviceFoundPage") != null, 10000));
            assertNull(d.page("MOTD"));
        } finally {
            lamps.close();
        }
    }

    /** J3: a scene link to a network the app does not know yet: the network is found on the cloud, loaded and the scene opened. */
    @Test
    public void sceneDeeplinkOpensSceneOfNewNetwork() throws Exception {
        String uuid = "4f6e2a10-9c1b-4d3e-8a77-2b5c0d1e9f31";
        cloudNetwork(uuid, "Holiday home");
        try (AppDriver d = AppDriver.startAccepted()) {
            // newIntent hands the link to the running activity as an outside link would; the last
            // path part picks the scene, 2 here.
            d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lightapp://scene/" + uuid + "/2")));
            assertTrue(d.await(() -> d.page("ScenePage") != null, 10000));
            assertEquals("Holiday home", d.casa.domain.currentNetwork.name);
            assertEquals("Relax", ((app.ui.pages.ScenePage) d.page("ScenePage")).scene.name);
            // The web form of the link, to the network now known: its scene 3 opens.
            d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://lightapp.example/scene/" + uuid + "/3")));
            assertTrue(d.await(() -> d.page("ScenePage") != null && "Off".equals(((app.ui.pages.ScenePage) d.page("ScenePage")).scene.name), 10000));
            // The second link reuses the network loaded by the first instead of adding it again.
            assertEquals(1, d.casa.domain.getNetworks().size());
        }
    }

    /** J6: Bluetooth is off: the app asks to enable it (request 1); once the user allows it, scanning starts. */
    @Test
    public void bluetoothEnableResultStartsScanning() {
        try (AppDriver d = AppDriver.startAccepted()) {
            BluetoothAdapter adapter = d.casa.bluetoothAdapter;
            // The enable prompt is the first activity started for a result.
            ShadowActivity.IntentForResult request = shadowOf(d.casa).getNextStartedActivityForResult();
            assertNotNull(request);
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
            assertEquals(1, request.requestCode);
            // the user allows the start's permissions (request 100) while that prompt is open: no second prompt
            ShadowActivity.PermissionsRequest asked = shadowOf(d.casa).getLastRequestedPermission();
            shadowOf(d.app).grantPermissions(asked.requestedPermissions);
            // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
            // requested permission is reported as granted.
            d.casa.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            d.idle();
            // Exactly one more activity was started for a result, with code 100, and none after
            // it.
            assertEquals(100, shadowOf(d.casa).getNextStartedActivityForResult().requestCode);
            assertNull(shadowOf(d.casa).getNextStartedActivityForResult());
            shadowOf(adapter).setEnabled(true);
            // The adapter is enabled first, then RESULT_OK is delivered for the enable request,
            // which must register a BLE scan callback.
            shadowOf(d.casa).receiveResult(request.intent, Activity.RESULT_OK, null);
            d.idle();
            assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        }
    }

    /** J7: losing the connection stops the connectors; getting it back starts them and the server's init data is fetched again. */
    @Test
    public void connectivityChangeStopsAndStartsConnectors() throws Exception {
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        bridge.start();
        bridge.configure(RuntimeEnvironment.getApplication());
        try (AppDriver d = AppDriver.startAccepted()) {
            assertTrue(d.await(() -> d.casa.domain.initData != null, 5000));
            ConnectivityManager cm = d.casa.connectivityManager;
            // A disconnected Wi-Fi network is made the only network and the active one before the
            // broadcast.
            NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
            shadowOf(cm).clearAllNetworks();
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), down);
            shadowOf(cm).setActiveNetworkInfo(down);
            d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // idle delivers the broadcast to the app's receiver.
            d.idle();
            // A null pollTimer means the bridge connector has stopped polling.
            assertNull(d.casa.hueConnector.pollTimer);

            // This message is put in while offline, so it can only show after reconnecting if the
            // init data is fetched again.
            serverInit("motd", new JSONObject().put("subject", "Back").put("message", "Welcome back").put("published", 7));
            NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).clearAllNetworks();
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(8), up);
            shadowOf(cm).setActiveNetworkInfo(up);
            d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            d.idle();
            assertNotNull(d.casa.hueConnector.pollTimer);
            assertNotNull(d.findText(dialog(d, "MOTD"), "Welcome back"));
            // Gateways come back once the restarted connector reaches the bridge started above.
            assertTrue(d.await(() -> !d.casa.hueConnector.getGateways().isEmpty(), 5000));
        } finally {
            bridge.stop();
        }
    }

    /** J8: a shutdown broadcast clears the selected network. */
    @Test
    public void powerOffClearsSelectedNetwork() {
        try (AppDriver d = AppDriver.startAccepted()) {
            // The demo tile selects a network, which the shutdown broadcast below must clear
            // together with the place.
            d.tap(R.id.demo);
            assertTrue(d.await(() -> d.casa.domain.currentNetwork != null, 5000));
            d.app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
            d.idle();
            assertNull(d.casa.domain.currentNetwork);
            assertNull(d.casa.domain.currentPlace);
        }
    }

    /** J10: each page attached is reported as a screen view to the analytics tracker. */
    @Test
    public void attachedPageSendsScreenView() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.networks);
            d.idle();
            // The tracker keeps the last hit's fields: "&cd" holds the screen name and "&t" the
            // hit type.
            assertEquals("showNetworks", d.casa.mainUi.tracker.lastHit.get("&cd"));
            assertEquals("screenview", d.casa.mainUi.tracker.lastHit.get("&t"));
        }
    }

    /**
     * J11: the release notes of a newer app the status loop offers name the installed version;
     * the user agreement opens in-app from the settings' legal row.
     */
    @Test
    public void legalPageOpensInApp() throws Exception {
        serverInit("update", new JSONObject().put("version", "20990101"));
        try (AppDriver d = AppDriver.startAccepted()) {
            // The Update dialog's more-info button opens the release notes in the about WebView.
            tapIn(d, dialog(d, "Update"), d.app.getString(R.string.btn_more_info));
            // Lets 200 ms pass so the delayed posts that load the page have run.
            d.idleFor(200);
            // The loaded URL carries the installed app's version as its version parameter.
            assertTrue(shadowOf((android.webkit.WebView) d.view(R.id.about)).getLastLoadedUrl().contains("&version=20211213&"));
            d.tap(R.id.actionBarLeft);
            d.tap(R.id.app_settings_button);
            d.tap(R.id.setting_license);
            d.idleFor(200);
            assertNotNull(d.page("AboutPage"));
            assertEquals(d.app.getString(R.string.license_url_user_agreement),
                    shadowOf((android.webkit.WebView) d.view(R.id.about)).getLastLoadedUrl());
        }
    }

    /** J12: a vendor theme and a language chosen in the settings are kept and the screens restart in them. */
    @Test
    public void themeAndLanguageChoiceRestartsScreens() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.app_settings_button);
            // With no choice made yet, the language row shows the use-default text.
            assertEquals(d.app.getString(R.string.btn_useDefault), ((TextView) d.view(R.id.languge_text)).getText().toString());
            d.tap(R.id.select_language);
            d.tapText("English");
            d.idle();
            // The activity was made again, with the language applied.
            Casa restarted = d.controller.get();
            // The controller now holds the recreated activity, while d.casa is still the first
            // one.
            assertTrue(restarted != d.casa);
            assertEquals("en", restarted.domain.preferredUiLanguage);
            // The chosen language is applied to the new activity's resources, not only stored.
            assertEquals("en", restarted.getResources().getConfiguration().locale.getLanguage());
            d.tap(R.id.app_settings_button);
            assertEquals("English", ((TextView) d.view(R.id.languge_text)).getText().toString());
            d.tap(R.id.select_theme);
            d.tapText("Occhio");
            d.idle();
            Casa themed = d.controller.get();
            // The theme change recreates the activity again.
            assertTrue(themed != restarted);
            assertEquals(VariantConfig.Variant.Occhio.code, themed.domain.getTheme());
        }
    }

    /** J13: the help icon over a page shows that page's help overlay. */
    @Test
    public void helpIconShowsPageHelp() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.networks);
            // Lets delayed page work run so the help icon is in place before it is tapped.
            d.idleFor(200);
            d.tap(R.id.help_container);
            assertNotNull(dialog(d, "NetworkListPageHelp"));
        }
    }
}
