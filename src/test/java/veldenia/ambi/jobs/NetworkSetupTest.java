/*
 * Robolectric tests that drive the app through the network setup hub and check what each setup
 * page sends to the in-process CloudServer. The static helpers here are shared with NetworkTest:
 * openSetup builds an open network through the UI and lands on the hub, and awaitDoc polls the
 * server's stored document for a network until a condition holds. Each test starts the app with
 * AppDriver.startAccepted in try-with-resources, so the driver is closed even when an assertion
 * fails. Every read of cloud data holds the CloudServer.state() lock, the same monitor the tests
 * hold when they change that data.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.jobs.NetworkTest.createNetwork;
import static veldenia.ambi.jobs.NetworkTest.dialog;
import static veldenia.ambi.jobs.NetworkTest.feedback;
import static veldenia.ambi.jobs.NetworkTest.press;
import static veldenia.ambi.jobs.NetworkTest.tapIn;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.LampStandIn;

/** J23-J28: the network setup hub and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSetupTest {
    /** Makes an open network as a user does and opens its setup hub from the More tab. */
    static CloudServer.Network openSetup(AppDriver d) {
        // createNetwork returns the first network the server lists, so the caller must not have
        // put other networks into the cloud beforehand.
        CloudServer.Network network = createNetwork(d, "Office", "Open", "admin@example.com", "secret1");
        // A newly opened network shows the UnitGridHelp dialog first; cancelling it clears the way
        // for the taps that follow.
        dialog(d, "UnitGridHelp").cancel();
        // The view with this numeric id is clicked directly, and d.idle() lets the click take
        // effect before R.id.more_network_setup is tapped.
        d.root().findViewById(6021).performClick();
        d.idle();
        d.tap(R.id.more_network_setup);
        // await gives false after 5000 ms without a match, which assertTrue turns into a failure.
        assertTrue(d.await(() -> d.page("NetworkSetupPage") != null, 5000));
        return network;
    }

    /** The network's stored copy at the cloud, once it holds what the test waits for. */
    static JSONObject awaitDoc(AppDriver d, CloudServer.Network network, Predicate<JSONObject> condition) {
        // await re-runs the lambda until it yields true or 10000 ms pass; each check holds the
        // CloudServer.state() lock, so the condition never reads network.doc while a change made
        // under that lock is half done.
        assertTrue(d.await(() -> {
            synchronized (CloudServer.state()) {
                return condition.test(network.doc);
            }
        }, 10000));
        // The document is returned after the lock is released, so callers get the live object the
        // server keeps, not a snapshot.
        return network.doc;
    }

    /**
     * Goes through dialog(), so it waits up to 5 s for the tagged dialog, then reads the text of
     * its standard android.R.id.message view.
     */
    static String message(AppDriver d, String tag) {
        return ((TextView) dialog(d, tag).findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the on/off switch of the option row with this label. */
    static void toggle(AppDriver d, String label) {
        // findText returns the label's own view, and its parent is taken as the row, so the label
        // must sit directly inside the row that holds the switch.
        View row = (View) d.findText(d.root(), label).getParent();
        // performClick flips the switch as a user tap would; d.idle() lets the page react before
        // the next call.
        row.findViewById(R.id.device_control_switch).performClick();
        d.idle();
    }
    /** J23: each row of the setup hub opens its page; back returns to the hub. */
    @Test
    public void setupRowsOpenTheirPages() {
        try (AppDriver d = AppDriver.startAccepted()) {
            openSetup(d);
            // rows[i] and pages[i] belong together, so both arrays must keep the same length and
            // order; the settings and sharing rows both open a page tagged NetworkPage.
            int[] rows = {R.id.more_network_setup_settings, R.id.more_network_setup_sharing, R.id.more_network_setup_control,
                    R.id.more_network_setup_configure, R.id.more_network_setup_pairing, R.id.more_network_setup_history,
                    R.id.more_network_setup_upgrade};
            String[] pages = {"NetworkPage", "NetworkPage", "ControlOptionsPage", "NetworkConfigurePage", "PairingPage",
                    "NetworkHistoryPage", "ExtendedUpgradePage"};
            for (int i = 0; i < rows.length; i++) {
                d.tap(rows[i]);
                // Copied into a local so the lambdas below capture an effectively final value
                // rather than the changing loop index.
                String tag = pages[i];
                // The page must both exist and be resumed; d.screen() is added to the failure
                // message to show what was on screen instead.
                assertTrue(tag + "\n" + d.screen(), d.await(() -> d.page(tag) != null && d.page(tag).isResumed(), 5000));
                d.tap(R.id.actionBarLeft);
                // After back the page must be gone and the hub's settings row visible again, so
                // the next pass of the loop starts from the hub.
                assertTrue(tag + " back\n" + d.screen(), d.await(() -> d.page(tag) == null && d.view(R.id.more_network_setup_settings) != null, 5000));
            }
        }
    }

    /** J24: "start up in the last mode" on the bulk configure page reaches every lamp of the network at the cloud. */
    @Test
    public void configureAllLamps() throws Exception {
        // Installs the lamp simulation into the application; the finally block closes it even when
        // an assertion fails.
        LampStandIn lamps = LampStandIn.install(RuntimeEnvironment.getApplication());
        // The cloud is started and given the maker's public key, as hex, before the app starts.
        CloudServer.start();
        CloudServer.putPublicKey(LampStandIn.MAKER_KEY_ID, LampStandIn.hex(LampStandIn.makerPublicKey()));
        // Fixture 1 describes a Downlight with a single 8-bit dimmer control; lamps.addLamp(1)
        // below uses the same id, and Downlight is the name the devices list shows.
        CloudServer.putFixture(1, new JSONObject("{\"id\":1,\"type\":0,\"vendor\":\"Veldenia\",\"model\":\"Downlight\","
                + "\"stateLength\":8,\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}"), null);
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = createNetwork(d, "Office", "Open", "admin@example.com", "secret1");
            dialog(d, "UnitGridHelp").cancel();
            // The lamp is added only after the network exists, so it is nearby when the devices
            // list opens.
            BtLamp lamp = lamps.addLamp(1);
            d.root().findViewById(6021).performClick();
            d.idle();
            // The nearby lamp is paired to the network from its devices list.
            d.tap(R.id.more_devices);
            assertTrue(d.await(() -> d.findText(d.root(), "Downlight") != null, 5000));
            d.tapText("Downlight");
            press(d, "PairDevice", AlertDialog.BUTTON_POSITIVE);
            // Waits on the lamp's own isPaired flag, up to 10 s, rather than on anything in the
            // UI.
            assertTrue(d.await(lamp::isPaired, 10000));
            d.tap(R.id.actionBarLeft);
            // tap returns the driver, so the hub and then its configure page are opened in one
            // chain.
            d.tap(R.id.more_network_setup).tap(R.id.more_network_setup_configure);
            d.tap(R.id.action_startup_in_last_mode);
            // The configure page closes once the action is chosen; the cloud update is checked
            // separately after that.
            assertTrue(d.await(() -> d.page("NetworkConfigurePage") == null, 5000));
            // Passes only when units holds exactly one entry, the paired lamp, with startupMode 1;
            // optJSONArray gives null while units is absent, which the first check guards against.
            awaitDoc(d, network, n -> n.optJSONArray("units") != null && n.optJSONArray("units").length() == 1
                    && n.optJSONArray("units").optJSONObject(0).optInt("startupMode") == 1);
        } finally {
            lamps.close();
        }
    }

    /** J25: the performance options of an extended network reach the cloud. */
    @Test
    public void securityOptionsReachCloud() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.networks).tap(R.id.networks_add);
            // Made by hand rather than with createNetwork, which only ever picks Regular firmware.
            tapIn(d, "SelectNetworkType", "Extended firmware");
            d.type(R.id.network_page_name, "Hall");
            d.tap(R.id.network_page_type_container).tapText("Open");
            d.type(R.id.network_page_email, "admin@example.com");
            // Done asks for the administrator key's password first.
            d.tap(R.id.actionBarRight);
            d.type(R.id.key_page_password, "hallpass");
            // Leaving the app and coming back keeps the typed, not yet saved password.
            d.controller.pause().stop().start().resume();
            d.idle();
            assertEquals("hallpass", ((TextView) d.view(R.id.key_page_password)).getText().toString());
            // Done is tapped twice before the network page closes and the cloud holds the new
            // network.
            d.tap(R.id.actionBarRight);
            d.tap(R.id.actionBarRight);
            assertTrue(d.await(() -> d.page("NetworkPage") == null && !CloudServer.networks().isEmpty(), 10000));
            // Takes the only network the cloud holds, as createNetwork does.
            CloudServer.Network network = CloudServer.networks().values().iterator().next();
            dialog(d, "UnitGridHelp").cancel();
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_network_setup).tap(R.id.more_network_setup_performance);
            toggle(d, "Allow unpairing");
            toggle(d, "Allow firmware updates");
            d.tap(R.id.actionBarRight);
            // Waits only for securityOptions to appear; the flags are checked after.
            // allowFlickUnpair was not toggled, so it must be false, and optBoolean also gives
            // false when the key is missing.
            JSONObject doc = awaitDoc(d, network, n -> n.optJSONObject("securityOptions") != null);
            assertTrue(doc.optJSONObject("securityOptions").optBoolean("allowUnpair"));
            assertTrue(doc.optJSONObject("securityOptions").optBoolean("allowUpdates"));
            assertFalse(doc.optJSONObject("securityOptions").optBoolean("allowFlickUnpair"));
        }
    }

    /** J26: a backup made on the history page is listed and restored at the cloud. */
    @Test
    public void backupListedAndRestored() {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = openSetup(d);
            d.tap(R.id.more_network_setup_history);
            assertTrue(d.await(() -> d.findText(d.root(), "Create backup") != null, 5000));
            // Opens the createBackup dialog; its description field is filled directly and
            // confirmed with the positive button.
            d.tapText("Create backup");
            ((EditText) dialog(d, "createBackup").findViewById(R.id.edit_backup_description)).setText("Before party");
            press(d, "createBackup", AlertDialog.BUTTON_POSITIVE);
            // The new backup is listed under its description once the history page shows it.
            assertTrue(d.await(() -> d.findText(d.root(), "Before party") != null, 5000));
            // Taken before the restore, which must raise the network's revision by exactly one.
            int revision = network.revision;
            d.tapText("Before party");
            tapIn(d, "SelectNetworkAction", "Restore");
            assertTrue(d.await(() -> network.revision == revision + 1, 5000));
            // The outcome is shown in the dialog tagged restoreFailed, and success is recognised
            // by its message equal to networkHistory_restoreOK.
            assertEquals(d.app.getString(R.string.networkHistory_restoreOK), message(d, "restoreFailed"));
            press(d, "restoreFailed", AlertDialog.BUTTON_POSITIVE);
        }
    }

    /** J27: manual-control options and a weekday's hours reach the network's settings at the cloud. */
    @Test
    public void controlOptionsReachCloud() {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = openSetup(d);
            d.tap(R.id.more_network_setup_control);
            d.tap(R.id.control_options_enabled);
            // The weekday_label view d.view finds is the day edited here; its own text is then
            // tapped to open that day's hours.
            View weekday = d.view(R.id.weekday_label);
            assertNotNull(d.screen(), weekday);
            d.tapText(((TextView) weekday).getText().toString());
            // type returns the driver, so start 7 and end 19 are entered in one chain.
            d.type(R.id.weekday_start, "7").type(R.id.weekday_end, "19");
            d.tap(R.id.actionBarLeft);
            // Back from the day editor returns to ControlOptionsPage, whose label must now end
            // with (7 - 19).
            assertTrue(d.await(() -> d.page("ControlOptionsPage") != null && d.view(R.id.weekday_label) != null, 5000));
            assertTrue(((TextView) d.view(R.id.weekday_label)).getText().toString().endsWith("(7 - 19)"));
            d.tap(R.id.actionBarRight);
            // Waits only until settings.control exists; what it holds is checked below.
            JSONObject doc = awaitDoc(d, network, n -> n.optJSONObject("settings") != null
                    && n.optJSONObject("settings").optJSONObject("control") != null);
            JSONObject control = doc.optJSONObject("settings").optJSONObject("control");
            assertTrue(control.optBoolean("enabled"));
            JSONArray days = control.optJSONArray("weekdays");
            // Counts days with start 7 and end 19, so exactly one match means one day carries the
            // typed hours; any other day already holding 7 to 19 would also make this fail.
            int edited = 0;
            for (int i = 0; i < days.length(); i++) {
                if (days.optJSONObject(i).optInt("dayStart") == 7 && days.optJSONObject(i).optInt("dayEnd") == 19) {
                    edited++;
                }
            }
            assertEquals(1, edited);
        }
    }

    /** J28: the network's beacon switched on and given a major number reaches the cloud. */
    @Test
    public void beaconSettingsReachCloud() {
        try (AppDriver d = AppDriver.startAccepted()) {
            // The #beacon message switches on the beacon feature before openSetup, so the hub
            // offers the beacon row.
            feedback(d, "#beacon");
            CloudServer.Network network = openSetup(d);
            d.tap(R.id.setup_beacon_view);
            d.tap(R.id.beacon_enabled);
            d.type(R.id.beacon_major, "42");
            d.tap(R.id.actionBarRight);
            assertTrue(d.await(() -> d.page("BeaconPage") == null, 5000));
            // Back on the hub, the beacon row's detail must read the btn_enabled string.
            assertEquals(d.app.getString(R.string.btn_enabled), ((TextView) d.view(R.id.setup_beacon_detail)).getText().toString());
            JSONObject doc = awaitDoc(d, network, n -> n.optJSONObject("settings") != null
                    && n.optJSONObject("settings").optJSONObject("beacon") != null);
            JSONObject beacon = doc.optJSONObject("settings").optJSONObject("beacon");
            assertTrue(beacon.optBoolean("enabled"));
            // optInt gives 0 when major is absent, so a match on 42 shows the typed number
            // arrived.
            assertEquals(42, beacon.optInt("major"));
        }
    }
}
