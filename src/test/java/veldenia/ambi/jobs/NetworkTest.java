/*
 * Robolectric tests for the network list, network creation and login, the phone as gateway, and
 * support snapshots, each checked against the in-process CloudServer. The static helpers dialog,
 * tapIn, press, createNetwork and feedback are also imported by NetworkSetupTest, so both classes
 * share their waits and lookups. Dialogs are found by their DialogFragment tag through d.page, and
 * every direct change to cloud data holds the CloudServer.state() lock. Tests mostly act through
 * the UI and then read the server's network document or session table to see what arrived.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.jobs.NetworkSetupTest.awaitDoc;
import static veldenia.ambi.jobs.NetworkSetupTest.openSetup;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;

/** J20-J22, J29, J30: the network list, creating a network, its cloud sync and access, its gateway, support snapshots. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /** The dialog shown under this tag, once it is there. */
    static Dialog dialog(AppDriver d, String tag) {
        // The wait's result is not used; the assertTrue below fails with the tag and current
        // screen if no DialogFragment is there after 5 s.
        d.await(() -> d.page(tag) instanceof DialogFragment && ((DialogFragment) d.page(tag)).getDialog() != null, 5000);
        assertTrue("no dialog " + tag + "\n" + d.screen(), d.page(tag) instanceof DialogFragment);
        // Each call looks the page up again, so repeated dialog(d, tag) calls get whatever dialog
        // is shown under that tag at that moment.
        return ((DialogFragment) d.page(tag)).getDialog();
    }

    /** Taps the item with this text in the dialog shown under this tag. */
    static void tapIn(AppDriver d, String tag, String text) {
        // Searches the dialog's whole decor view, so titles and buttons can match as well as list
        // items.
        View v = d.findText(dialog(d, tag).getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in " + tag, v);
        // A matched text is often a plain view inside a list row; climbing to the first clickable
        // ancestor clicks the row, and if none is clickable the loop stops at the top View and
        // clicks that.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        d.idle();
    }

    /**
     * which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; the cast
     * needs the tagged dialog to be an appcompat AlertDialog, and d.idle() lets the press take
     * effect.
     */
    static void press(AppDriver d, String tag, int which) {
        ((AlertDialog) dialog(d, tag)).getButton(which).performClick();
        d.idle();
    }

    /**
     * Makes a regular network of this type ("Open", "Protected") on the network list's add row, as
     * a user does (a protected one gets the guest password "guest"); the app opens it.
     */
    static CloudServer.Network createNetwork(AppDriver d, String name, String type, String email, String password) {
        d.tap(R.id.networks).tap(R.id.networks_add);
        // Always Regular firmware; extended networks are made step by step in the test that needs
        // one.
        tapIn(d, "SelectNetworkType", "Regular firmware");
        d.type(R.id.network_page_name, name);
        // Opens the type picker and taps the entry whose text equals type, so type must match a
        // listed label exactly.
        d.tap(R.id.network_page_type_container).tapText(type);
        d.type(R.id.network_page_email, email).type(R.id.network_page_managerpw, password);
        // Only Protected gets a guest password; any other type string skips the field.
        if (type.equals("Protected")) {
            d.type(R.id.network_page_guestpassword, "guest");
        }
        // The speed shown as 1 Mbit/s is tapped and then 2 Mbit/s is tapped.
        d.tapText("1 Mbit/s").tapText("2 Mbit/s");
        d.tap(R.id.actionBarRight);
        // Saved once the network page closes and the server lists any network; the first value is
        // returned, which is the new network only when the cloud held none before.
        assertTrue(d.await(() -> d.page("NetworkPage") == null && !CloudServer.networks().isEmpty(), 10000));
        return CloudServer.networks().values().iterator().next();
    }

    /**
     * Reads the action bar title, which the tests use to tell which network or list is showing.
     */
    static String title(AppDriver d) {
        return ((TextView) d.view(R.id.actionBarTitle)).getText().toString();
    }

    /** Logs in on the network list's "log in" row with the address a network was shared with. */
    static void logInShared(AppDriver d, String email, String password) {
        // The login dialog's fields are filled directly, and its positive button sends them.
        d.tap(R.id.networks_login);
        ((EditText) dialog(d, "askForEmailAndPassword").findViewById(R.id.email)).setText(email);
        ((EditText) dialog(d, "askForEmailAndPassword").findViewById(R.id.epassword)).setText(password);
        press(d, "askForEmailAndPassword", AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * J20: the home "Networks" tile opens the list; its demo row opens the demo network. J19, J20:
     * its "log in" row lists the networks shared with an address; "Sync all" keeps the list and
     * shows a rename made at the server.
     */
    @Test
    public void networkListOpensDemoNetwork() throws Exception {
        // Two networks are put into the cloud before the app starts and shared with one account,
        // as manager on the first and as user on the second.
        CloudServer.Network holiday = AppWideTest.cloudNetwork("4f6e2a10-9c1b-4d3e-8a77-2b5c0d1e9f31", "Holiday home");
        CloudServer.Network cabin = AppWideTest.cloudNetwork("0b7d3c55-1e2f-4a6b-9c8d-7e6f5a4b3c2d", "Cabin");
        CloudServer.Account gina = AccountTest.account("gina@example.com", "pw2");
        // The acl maps are changed under the cloud state lock, like every direct change to server
        // data in these tests.
        synchronized (CloudServer.state()) {
            holiday.acl.put(gina.uuid, CloudServer.MANAGER);
            cabin.acl.put(gina.uuid, CloudServer.USER);
        }
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.networks);
            assertEquals("Networks", title(d));
            // The demo network is recognised by its title Demo and a unit named Ceiling.
            d.tap(R.id.networks_demo);
            assertTrue(d.await(() -> d.page("mainPage") != null && d.view(R.id.navigation) != null, 5000));
            assertEquals("Demo", title(d));
            assertNotNull(d.findText(d.root(), "Ceiling"));

            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_networks);
            // A wrong password shows the login failure and lists nothing.
            logInShared(d, "gina@example.com", "wrong");
            press(d, "notifyLoginFailure", AlertDialog.BUTTON_NEGATIVE);
            // A failed login leaves the app's domain with no user and no networks.
            assertNull(d.casa.domain.user);
            assertTrue(d.casa.domain.getNetworks().isEmpty());
            logInShared(d, "gina@example.com", "pw2");
            // Both shared networks must be listed and each Unit loaded before the list is checked.
            assertTrue(d.await(() -> d.casa.domain.getNetworks().size() == 2
                    && d.casa.domain.getNetworks().stream().allMatch(app.core.model.Unit::isLoaded), 10000));
            assertNotNull(d.findText(d.root(), "Cabin"));
            d.tapText("Holiday home");
            assertTrue(d.screen(), d.await(() -> d.page("mainPage") != null && "Holiday home".equals(title(d)), 10000));
            // The MANAGER role on this network makes the app treat it as manager but not admin.
            assertTrue(d.casa.domain.currentNetwork.isManager());
            assertFalse(d.casa.domain.currentNetwork.isAdmin());

            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_networks);
            // Renames the other network at the server and sets revision 2 in both the field and
            // the document, so the next sync finds a newer copy.
            synchronized (CloudServer.state()) {
                cabin.revision = 2;
                cabin.doc.put("name", "Cabin West").put("revision", 2);
            }
            // Sync all: the open network is unchanged at the server, so the list stays.
            d.tap(R.id.actionBarRight);
            // The list shows the server's new name and stays on screen, and the open network is
            // still Holiday home.
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), "Cabin West") != null, 10000));
            assertNotNull(d.view(R.id.network_list));
            assertEquals("Holiday home", d.casa.domain.currentNetwork.name);
        }
    }

    /**
     * J21: a network made on the add page arrives at the cloud with its settings; its sharing page
     * shows them and a new guest password set there reaches the cloud.
     */
    @Test
    public void createdNetworkReachesCloud() throws Exception {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = createNetwork(d, "Office", "Protected", "admin@example.com", "secret1");
            // Read without the lock; createNetwork has already waited for the cloud to hold the
            // network.
            JSONObject doc = network.doc;
            assertEquals("Office", doc.getString("name"));
            assertEquals("admin@example.com", doc.getString("email"));
            assertEquals("secret1", doc.getString("managerPassword"));
            assertEquals("guest", doc.getString("guestPassword"));
            // The numeric type and mode the server stores for a Protected Regular network are
            // pinned to 2 and 0.
            assertEquals(2, doc.getInt("type"));
            assertEquals(0, doc.getInt("mode"));
            assertEquals("Office", title(d));

            dialog(d, "UnitGridHelp").cancel();
            d.root().findViewById(6021).performClick();
            d.idle();
            // The sharing page must show the stored e-mail and guest password.
            d.tap(R.id.more_network_setup).tap(R.id.more_network_setup_sharing);
            assertEquals("admin@example.com", ((TextView) d.view(R.id.network_page_email)).getText().toString());
            assertEquals("guest", ((TextView) d.view(R.id.network_page_guestpassword)).getText().toString());
            // A new guest password saved with Done must replace the stored one.
            d.type(R.id.network_page_guestpassword, "visitor").tap(R.id.actionBarRight);
            awaitDoc(d, network, n -> "visitor".equals(n.optString("guestPassword")));
        }
    }

    /** Logs in to the listed network again (its long-press menu) with this password. */
    static void logInAgain(AppDriver d, String name, String password) {
        // Climbs from the name's text to the nearest long-clickable ancestor, the list cell whose
        // long press opens the menu tagged Network.
        View cell = d.findText(d.root(), name);
        while (!cell.isLongClickable()) {
            cell = (View) cell.getParent();
        }
        cell.performLongClick();
        d.idle();
        tapIn(d, "Network", "Log in again");
        ((EditText) dialog(d, "askForPassword").findViewById(R.id.password)).setText(password);
        press(d, "askForPassword", AlertDialog.BUTTON_POSITIVE);
    }

    /** The roles of the sessions the cloud has given for this network. */
    static List<Integer> sessionRoles(CloudServer.Network network) {
        // Collects the role of each session whose network is this exact object, compared by
        // reference, reading the session map under the state lock.
        List<Integer> roles = new ArrayList<>();
        synchronized (CloudServer.state()) {
            for (CloudServer.Session session : CloudServer.state().sessions.values()) {
                if (session.network == network) {
                    roles.add(session.role);
                }
            }
        }
        return roles;
    }

    /**
     * J22: a network whose cloud session has lapsed fails its login; logging in again with a wrong
     * password is refused, "Retry" logs in with the administrator's e-mail and password, and
     * "Reset password" mails a new one, which is granted. J2, J20: back
     * home, the status loop asks for the password of that network, and the list keeps it while
     * its login fails.
     */
    @Test
    public void wrongNetworkPasswordRefused() {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = createNetwork(d, "Shop", "Protected", "admin@example.com", "secret1");
            dialog(d, "UnitGridHelp").cancel();
            d.root().findViewById(6021).performClick();
            d.idle();
            // This phone as the network's gateway keeps the network online.
            d.tap(R.id.more_gateways).tap(R.id.more_gateway);
            d.tap(R.id.more_gateway);
            // Waits until the app reports the network online before the sessions are cleared.
            assertTrue(d.await(() -> d.casa.domain.currentNetwork.isOnline(), 10000));
            // Back twice, then the networks row, so Sync all can be tapped on the list.
            d.tap(R.id.actionBarLeft).tap(R.id.actionBarLeft).tap(R.id.more_networks);
            // The cloud's sessions lapse: Sync all fails the login and the app goes home.
            synchronized (CloudServer.state()) {
                // With every session gone, the app's next request for this network fails its
                // login.
                CloudServer.state().sessions.clear();
            }
            d.tap(R.id.actionBarRight);
            // The status loop may need several rounds to notice, hence the 15 s wait; cancelling
            // the prompt leaves the network in the list.
            assertTrue(d.await(() -> d.page("askForPassword") != null, 15000));
            press(d, "askForPassword", AlertDialog.BUTTON_NEGATIVE);
            d.tap(R.id.networks);
            logInAgain(d, "Shop", "wrong");
            // dialog() waits for and asserts the failure dialog; it is left open for the Retry
            // press below.
            dialog(d, "notifyLoginFailure");
            assertNotNull(d.findText(d.root(), "Shop"));
            // The wrong password must not have created any session for this network.
            assertTrue(sessionRoles(network).isEmpty());
            // "Retry" asks for the administrator's e-mail and password; the account's password logs in.
            AccountTest.account("admin@example.com", "pw1");
            press(d, "notifyLoginFailure", AlertDialog.BUTTON_POSITIVE);
            // Retry fills the e-mail field with the network's administrator address.
            assertEquals("admin@example.com", ((EditText) dialog(d, "askForEmailAndPassword").findViewById(R.id.email)).getText().toString());
            ((EditText) dialog(d, "askForEmailAndPassword").findViewById(R.id.epassword)).setText("pw1");
            press(d, "askForEmailAndPassword", AlertDialog.BUTTON_POSITIVE);
            // Finds the app's Unit named Shop; get() fails the test if the list no longer holds
            // it.
            app.core.model.Unit shop = d.casa.domain.getNetworks().stream().filter(n -> "Shop".equals(n.name)).findFirst().get();
            assertTrue(d.screen(), d.await(() -> !shop.isSyncing(), 10000));
            // Once syncing ends, the account login must have made the app an admin of the network.
            assertTrue(shop.isAdmin());
            assertNull(d.page("notifyLoginFailure"));
            logInAgain(d, "Shop", "wrong");
            // The neutral button of the failure dialog is Reset password, which leads to
            // resetPasswordWithEmail.
            press(d, "notifyLoginFailure", AlertDialog.BUTTON_NEUTRAL);
            press(d, "resetPasswordWithEmail", AlertDialog.BUTTON_POSITIVE);
            assertEquals(d.app.getString(R.string.msg_passwordResetEmailSent, "admin@example.com"),
                    ((TextView) dialog(d, "passwordResetRequest").findViewById(android.R.id.message)).getText().toString());
            press(d, "passwordResetRequest", AlertDialog.BUTTON_POSITIVE);
            // The reset mail goes to the administrator's address, and its text is the new password
            // used for the next login.
            assertEquals("admin@example.com", CloudServer.mails().get(0).to);
            logInAgain(d, "Shop", CloudServer.mails().get(0).text);
            // Logging in with the mailed password must give a session with the MANAGER role.
            assertTrue(d.await(() -> sessionRoles(network).contains(CloudServer.MANAGER), 5000));
            // idleFor(500) gives a late failure dialog time to appear before checking that none
            // did.
            d.idleFor(500);
            assertNull(d.page("notifyLoginFailure"));
        }
    }

    /** Sends a feedback message from the home settings, where "#..." messages switch hidden features. */
    static void feedback(AppDriver d, String message) {
        // Opens feedback from the home settings, sends the message with Done, then taps back
        // twice.
        d.tap(R.id.app_settings_button).tap(R.id.setting_feedback);
        d.type(R.id.feedback_message, message);
        d.tap(R.id.actionBarRight);
        d.tap(R.id.actionBarLeft);
        d.tap(R.id.actionBarLeft);
    }

    /** J29: this phone becomes the network's gateway; logging, interval and bridge URL reach the cloud. */
    @Test
    public void phoneAsGateway() {
        try (AppDriver d = AppDriver.startAccepted()) {
            // The #extgw message switches on the hidden gateway options used below.
            feedback(d, "#extgw");
            CloudServer.Network network = openSetup(d);
            // Back from the hub, into the gateways list and onto the gateway row; the next
            // more_gateway tap makes this phone the gateway.
            d.tap(R.id.actionBarLeft).tap(R.id.more_gateways).tap(R.id.more_gateway);
            d.tap(R.id.more_gateway);
            // Passes once the cloud's bridge list holds an entry of type open naming this
            // network's id.
            assertTrue(d.await(() -> CloudServer.bridge().stream().anyMatch(t -> "open".equals(t.optString("type"))
                    && network.id.equals(t.optString("network"))), 5000));
            assertEquals(d.app.getString(R.string.gateway_enabledOnThisDevice), ((TextView) d.view(R.id.more_gateway_detail)).getText().toString());
            d.tap(R.id.gateway_logging_sensors);
            // The interval picker is set to 12 hours and 0 minutes and confirmed with Done.
            d.tap(R.id.gateway_logging_taskinterval_container);
            ((NumberPicker) d.view(R.id.hour_selector)).setValue(12);
            ((NumberPicker) d.view(R.id.minute_selector)).setValue(0);
            d.tap(R.id.actionBarRight);
            d.tap(R.id.gateway_ext_url);
            ((EditText) dialog(d, "edit").findViewById(R.id.scene_name)).setText("http://bridge.example/lumora");
            press(d, "edit", AlertDialog.BUTTON_POSITIVE);
            // 720 is 12 × 60, the 12 h 0 min interval picked above; both values must be in the
            // document at once.
            JSONObject doc = awaitDoc(d, network, n -> n.optInt("gwT1") == 720
                    && "http://bridge.example/lumora".equals(n.optString("externalBridgeURL")));
            // sensor logging on: its option bits and the "any logging" bit
            assertEquals(7939, doc.optJSONObject("gateway").optInt("options"));
        }
    }

    /** J30: an administrator loads the diagnostics a phone sent with its feedback (its support snapshot). */
    @Test
    public void supportSnapshotLoads() throws Exception {
        try (AppDriver d = AppDriver.startAccepted()) {
            // The #utility message switches on the hidden admin login row used after the feedback
            // is sent.
            feedback(d, "#utility");
            createNetwork(d, "Office", "Open", "admin@example.com", "secret1");
            dialog(d, "UnitGridHelp").cancel();
            d.root().findViewById(6021).performClick();
            d.idle();
            // This feedback is sent from the network's More tab, with the network already in the
            // app.
            d.tap(R.id.more_app_settings).tap(R.id.setting_feedback);
            d.type(R.id.feedback_message, "The lamps flicker");
            d.tap(R.id.actionBarRight);
            // Once FeedbackPage closes, the settings page must offer the admin login row.
            assertTrue(d.await(() -> d.page("FeedbackPage") == null && d.view(R.id.setting_admin_login) != null, 5000));
            // What the phone sent, as support sees it: its network, renamed here to tell it apart.
            String id;
            synchronized (CloudServer.state()) {
                // Takes the first feedback the cloud received and keeps its id for the lookup
                // below; only the stored diagnostics are changed, not the live network.
                JSONObject sent = CloudServer.state().feedback.get(0);
                id = sent.getString("id");
                sent.getJSONObject("diagnostics").getJSONArray("networks").getJSONObject(0).put("name", "Office (snapshot)");
            }
            // Registers the support administrator before logging in with it.
            CloudServer.putAdmin("support", "s3cret");
            d.tap(R.id.setting_admin_login);
            Dialog login = dialog(d, "adminLogin");
            ((EditText) login.findViewById(R.id.email)).setText("support");
            ((EditText) login.findViewById(R.id.epassword)).setText("s3cret");
            press(d, "adminLogin", AlertDialog.BUTTON_POSITIVE);
            assertTrue(d.await(() -> d.view(R.id.setting_admin_username) != null, 5000));
            d.tap(R.id.setting_diagnostic);
            ((EditText) dialog(d, "enterDiagnosticId").findViewById(R.id.scene_name)).setText(id);
            // The neutral button of enterDiagnosticId loads the snapshot with this id; the app
            // then reaches a screen with the networks tile.
            press(d, "enterDiagnosticId", AlertDialog.BUTTON_NEUTRAL);
            assertTrue(d.await(() -> d.view(R.id.networks) != null, 5000));
            d.tap(R.id.networks);
            // The renamed network in the list shows it came from the snapshot rather than from the
            // phone's own data.
            assertNotNull(d.findText(d.root(), "Office (snapshot)"));
        }
    }
}
