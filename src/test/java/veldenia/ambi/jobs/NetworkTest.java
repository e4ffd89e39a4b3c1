package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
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

/** J20-J22: the network list, creating a network and its cloud sync and access. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /** The dialog shown under this tag, once it is there. */
    static Dialog dialog(AppDriver d, String tag) {
        d.await(() -> d.page(tag) instanceof DialogFragment && ((DialogFragment) d.page(tag)).getDialog() != null, 5000);
        assertTrue("no dialog " + tag + "\n" + d.screen(), d.page(tag) instanceof DialogFragment);
        return ((DialogFragment) d.page(tag)).getDialog();
    }

    /** Taps the item with this text in the dialog shown under this tag. */
    static void tapIn(AppDriver d, String tag, String text) {
        View v = d.findText(dialog(d, tag).getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in " + tag, v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        d.idle();
    }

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
        tapIn(d, "SelectNetworkType", "Regular firmware");
        d.type(R.id.network_page_name, name);
        d.tap(R.id.network_page_type_container).tapText(type);
        d.type(R.id.network_page_email, email).type(R.id.network_page_managerpw, password);
        if (type.equals("Protected")) {
            d.type(R.id.network_page_guestpassword, "guest");
        }
        d.tapText("1 Mbit/s").tapText("2 Mbit/s");
        d.tap(R.id.actionBarRight);
        assertTrue(d.await(() -> d.page("NetworkPage") == null && !CloudServer.networks().isEmpty(), 10000));
        return CloudServer.networks().values().iterator().next();
    }

    /** J20: the home "Networks" tile opens the list; its demo row opens the demo network. */
    @Test
    public void networkListOpensDemoNetwork() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.networks);
            assertEquals("Networks", ((android.widget.TextView) d.view(R.id.actionBarTitle)).getText().toString());
            d.tap(R.id.networks_demo);
            assertTrue(d.await(() -> d.page("mainPage") != null && d.view(R.id.navigation) != null, 5000));
            assertTrue(d.casa.domain.currentNetwork.isDemo());
        }
    }

    /** J21: a network made on the add page arrives at the cloud with its settings. */
    @Test
    public void createdNetworkReachesCloud() throws Exception {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = createNetwork(d, "Office", "Open", "admin@example.com", "secret1");
            JSONObject doc = network.doc;
            assertEquals("Office", doc.getString("name"));
            assertEquals("admin@example.com", doc.getString("email"));
            assertEquals("secret1", doc.getString("managerPassword"));
            assertEquals(3, doc.getInt("type"));
            assertEquals(0, doc.getInt("mode"));
            assertEquals("Office", ((android.widget.TextView) d.view(R.id.actionBarTitle)).getText().toString());
        }
    }

    /** Logs in to the listed network again (its long-press menu) with this password. */
    static void logInAgain(AppDriver d, String name, String password) {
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

    /** J22: logging in again with a wrong network password is refused; the right one is granted. */
    @Test
    public void wrongNetworkPasswordRefused() {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudServer.Network network = createNetwork(d, "Shop", "Protected", "admin@example.com", "secret1");
            dialog(d, "UnitGridHelp").cancel();
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_networks);
            int sessions = sessionRoles(network).size();
            logInAgain(d, "Shop", "wrong");
            press(d, "notifyLoginFailure", AlertDialog.BUTTON_NEGATIVE);
            assertEquals(sessions, sessionRoles(network).size());
            logInAgain(d, "Shop", "secret1");
            assertTrue(d.await(() -> sessionRoles(network).contains(CloudServer.MANAGER), 5000));
            d.idleFor(500);
            assertNull(d.page("notifyLoginFailure"));
        }
    }
}
