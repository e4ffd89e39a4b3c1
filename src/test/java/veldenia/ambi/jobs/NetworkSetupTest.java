package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.jobs.NetworkTest.createNetwork;
import static veldenia.ambi.jobs.NetworkTest.dialog;
import static veldenia.ambi.jobs.NetworkTest.press;
import static veldenia.ambi.jobs.NetworkTest.tapIn;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.function.Predicate;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;

/** J23-J30: the network setup hub and the pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSetupTest {
    /** Makes an open network as a user does and opens its setup hub from the More tab. */
    static CloudServer.Network openSetup(AppDriver d) {
        CloudServer.Network network = createNetwork(d, "Office", "Open", "admin@example.com", "secret1");
        dialog(d, "UnitGridHelp").cancel();
        d.root().findViewById(6021).performClick();
        d.idle();
        d.tap(R.id.more_network_setup);
        assertTrue(d.await(() -> d.page("NetworkSetupPage") != null, 5000));
        return network;
    }

    /** J23: each row of the setup hub opens its page; back returns to the hub. */
    @Test
    public void setupRowsOpenTheirPages() {
        try (AppDriver d = AppDriver.startAccepted()) {
            openSetup(d);
            int[] rows = {R.id.more_network_setup_settings, R.id.more_network_setup_sharing, R.id.more_network_setup_control,
                    R.id.more_network_setup_configure, R.id.more_network_setup_pairing, R.id.more_network_setup_history,
                    R.id.more_network_setup_upgrade};
            String[] pages = {"NetworkPage", "NetworkPage", "ControlOptionsPage", "NetworkConfigurePage", "PairingPage",
                    "NetworkHistoryPage", "NetworkUpgradePage"};
            for (int i = 0; i < rows.length; i++) {
                d.tap(rows[i]);
                String tag = pages[i];
                assertTrue(tag + "\n" + d.screen(), d.await(() -> d.page(tag) != null && d.page(tag).isResumed(), 5000));
                d.tap(R.id.actionBarLeft);
                assertTrue(tag + " back\n" + d.screen(), d.await(() -> d.page(tag) == null && d.view(R.id.more_network_setup_settings) != null, 5000));
            }
        }
    }

    /** The network's stored copy at the cloud, once it holds what the test waits for. */
    static JSONObject awaitDoc(AppDriver d, CloudServer.Network network, Predicate<JSONObject> condition) {
        assertTrue(d.await(() -> {
            synchronized (CloudServer.state()) {
                return condition.test(network.doc);
            }
        }, 10000));
        return network.doc;
    }

    static String message(AppDriver d, String tag) {
        return ((TextView) dialog(d, tag).findViewById(android.R.id.message)).getText().toString();
    }

    /** J26: a backup made on the history page is listed and restored at the cloud. */
    @Test
    public void backupListedAndRestored() {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = openSetup(d);
            d.tap(R.id.more_network_setup_history);
            assertTrue(d.await(() -> d.findText(d.root(), "Create backup") != null, 5000));
            d.tapText("Create backup");
            ((EditText) dialog(d, "createBackup").findViewById(R.id.edit_backup_description)).setText("Before party");
            press(d, "createBackup", AlertDialog.BUTTON_POSITIVE);
            assertTrue(d.await(() -> d.findText(d.root(), "Before party") != null, 5000));
            int revision = network.revision;
            d.tapText("Before party");
            tapIn(d, "SelectNetworkAction", "Restore");
            assertTrue(d.await(() -> network.revision == revision + 1, 5000));
            assertEquals(d.app.getString(R.string.networkHistory_restoreOK), message(d, "restoreFailed"));
        }
    }

    /** J27: manual-control options and a weekday's hours reach the network's settings at the cloud. */
    @Test
    public void controlOptionsReachCloud() {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = openSetup(d);
            d.tap(R.id.more_network_setup_control);
            d.tap(R.id.control_options_enabled);
            View weekday = d.view(R.id.weekday_label);
            assertNotNull(d.screen(), weekday);
            d.tapText(((TextView) weekday).getText().toString());
            d.type(R.id.weekday_start, "7").type(R.id.weekday_end, "19");
            d.tap(R.id.actionBarLeft);
            assertTrue(d.await(() -> d.page("ControlOptionsPage") != null && d.view(R.id.weekday_label) != null, 5000));
            assertTrue(((TextView) d.view(R.id.weekday_label)).getText().toString().endsWith("(7 - 19)"));
            d.tap(R.id.actionBarRight);
            JSONObject doc = awaitDoc(d, network, n -> n.optJSONObject("settings") != null
                    && n.optJSONObject("settings").optJSONObject("control") != null);
            JSONObject control = doc.optJSONObject("settings").optJSONObject("control");
            assertTrue(control.optBoolean("enabled"));
            assertEquals(7, control.optJSONArray("weekdays").optJSONObject(0).optInt("dayStart"));
            assertEquals(19, control.optJSONArray("weekdays").optJSONObject(0).optInt("dayEnd"));
        }
    }

    @Test
    public void exploreHistory() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = openSetup(d);
            d.tap(R.id.more_network_setup_history);
            d.await(() -> d.findText(d.root(), "Create backup") != null, 5000);
            System.out.println("SCREEN1\n" + d.screen());
            d.tapText("Create backup");
            android.app.Dialog dlg = dialog(d, "createBackup");
            ((android.widget.EditText) dlg.findViewById(R.id.edit_backup_description)).setText("Before party");
            press(d, "createBackup", AlertDialog.BUTTON_POSITIVE);
            d.await(() -> d.findText(d.root(), "Before party") != null, 5000);
            System.out.println("SCREEN2\n" + d.screen() + "\nHIST " + network.history.size());
            d.tapText("Before party");
            d.idle();
            tapIn(d, "SelectNetworkAction", "Restore");
            d.idleFor(2000);
            System.out.println("SCREEN3\n" + d.screen() + "\nFRAGS " + d.casa.getSupportFragmentManager().getFragments() + " rev " + network.revision);
        }
    }

    @Test
    public void exploreControl() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = openSetup(d);
            d.tap(R.id.more_network_setup_control);
            d.idle();
            System.out.println("SCREEN1\n" + d.screen());
        }
    }

    @Test
    public void exploreGateway() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = openSetup(d);
            d.tap(R.id.actionBarLeft);
            d.tap(R.id.more_gateways);
            d.idle();
            System.out.println("SCREEN1\n" + d.screen());
            d.tap(R.id.more_gateway);
            d.idle();
            System.out.println("SCREEN2\n" + d.screen());
        }
    }
}
