/*
 * Checks how the app's cloud client turns server answers into result codes, how a network password
 * dialog refuses a wrong password and accepts the right one, and which bridge addresses give a
 * stream. Tests put accounts and networks into the test server's shared state under its lock, then
 * drive the app. Requests go through a helper that sends them through the client and waits for the
 * callback. Dialogs are found by fragment tag and counted only while they are showing, so waits
 * can poll for them to appear.
 */
package veldenia.ambi.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import app.cloud.ResultCode;
import app.core.model.Unit;
import app.model.NetworkStatus;
import app.model.Role;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.cloud.CloudConnector.ResponseFormat;
import veldenia.ambi.gateway.remote.CloudStream;
import veldenia.ambi.hosts.CloudServer;

/** How the app reads the cloud's answers, refuses a wrong password and picks bridge streams. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    @Test
    public void cloudAnswersMapToResultCodes() throws Exception {
        try (AppDriver d = AppDriver.startAccepted()) {
            CloudConnector cloud = d.casa.domain.cloudConnector;
            synchronized (CloudServer.state()) {
                CloudServer.Account account = new CloudServer.Account("acc-1");
                account.email = "ann@example.com";
                account.password = "secret";
                CloudServer.state().accounts.put(account.uuid, account);
                CloudServer.Network network = new CloudServer.Network("n-1");
                network.doc = new JSONObject().put("name", "Office").put("type", 0);
                CloudServer.state().networks.put(network.id, network);
            }
            JSONObject wrong = new JSONObject().put("email", "ann@example.com").put("password", "guess");
            // Returns only the result code; a wrong password is reported as unauthorized.
            assertEquals(ResultCode.ResultUnauthorized, call(d, cloud, "user/session", null, "POST", wrong, ResponseFormat.JsonObject)[0]);
            // The same JSON object is changed in place, so this second login sends the right
            // password.
            Object[] login = call(d, cloud, "user/session", null, "POST", wrong.put("password", "secret"), ResponseFormat.JsonObject);
            assertEquals(ResultCode.ResultOk, login[0]);
            String session = ((JSONObject) login[1]).getString("session");
            // An account without a role on the network is forbidden; an unknown one is not found.
            assertEquals(ResultCode.ResultForbidden, call(d, cloud, "network/n-1", session, "GET", null, ResponseFormat.JsonObject)[0]);
            assertEquals(ResultCode.ResultNotFound, call(d, cloud, "network/n-2", session, "GET", null, ResponseFormat.JsonObject)[0]);
            // A 2xx answer in another form than asked for fails; in the asked form it is handed over.
            assertEquals(ResultCode.ResultFailed, call(d, cloud, "version/android", null, "GET", null, ResponseFormat.JsonObject)[0]);
            Object[] version = call(d, cloud, "version/android", null, "GET", null, ResponseFormat.String);
            assertEquals(ResultCode.ResultOk, version[0]);
            assertEquals("20211213", version[1]);
            // No answer at all (nothing listens on the port) is no connection.
            int closedPort;
            // Binding to port 0 gets a free port; closing the socket right away leaves nothing
            // listening there.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            cloud.setServer(2, "http://127.0.0.1:" + closedPort, false);
            assertEquals(ResultCode.ResultNoConnection, call(d, cloud, "version/android", null, "GET", null, ResponseFormat.String)[0]);
        }
    }

    @Test
    public void wrongNetworkPasswordIsRefusedAndTheRightOneGrantsTheRole() throws Exception {
        try (AppDriver d = AppDriver.startAccepted()) {
            synchronized (CloudServer.state()) {
                CloudServer.Network stored = new CloudServer.Network("n-7");
                // The network stored on the server has a manager password, and a role is granted
                // only when the entered password matches it.
                stored.doc = new JSONObject().put("name", "Shop").put("type", 2).put("managerPassword", "right-one");
                CloudServer.state().networks.put(stored.id, stored);
            }
            Unit network = d.casa.domain.importNetwork(new JSONObject().put("id", "n-7").put("name", "Shop").put("type", 2));
            AtomicReference<Boolean> granted = new AtomicReference<>();
            // The callback stores the answer, so null means the caller has not been answered yet.
            network.requestAccess(Role.RoleManager, granted::set);
            d.idle();

            enterPassword(d, "wrong-one");
            // Refused: the login-failed notice (retry, cancel, reset password) shows; the network
            // has no role and no session, and the caller has no answer yet.
            assertTrue(d.await(() -> dialog(d, "notifyLoginFailure") != null, 10000));
            assertNull(granted.get());
            assertFalse(network.hasRole(Role.RoleUser));
            assertNull(network.session);
            // Cancel ends that login; the password is asked again.
            dialog(d, "notifyLoginFailure").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(d.await(() -> dialog(d, "askForPassword") != null, 10000));
            assertNull(granted.get());

            enterPassword(d, "right-one");
            // The right password answers the caller with true, loads the network and gives it the
            // manager role and a session, but not the admin role.
            assertTrue(d.await(() -> granted.get() != null, 10000));
            assertTrue(granted.get());
            assertEquals(NetworkStatus.NetworkStatusLoaded, network.status);
            assertTrue(network.hasRole(Role.RoleManager));
            assertFalse(network.hasRole(Role.RoleAdmin));
            assertNotNull(network.session);
        }
    }

    @Test
    public void bridgeStreamsAreMadeOnlyForWebSchemes() {
        try (AppDriver d = AppDriver.start()) {
            // A bare host is taken as http; ws and wss are kept.
            CloudStream plain = d.casa.createStream("@hall", "127.0.0.1");
            assertEquals(URI.create("http://127.0.0.1"), plain.url);
            assertEquals(plain, d.casa.streams.get("@hall"));
            assertEquals("wss", d.casa.createStream("@yard", "wss://127.0.0.1/ws").url.getScheme());
            // Other schemes and unreadable addresses give no stream and leave the map alone.
            assertNull(d.casa.createStream("@shed", "ftp://127.0.0.1/x"));
            // A refused address under an existing name must not remove or replace the stream
            // already stored under that name.
            assertNull(d.casa.createStream("@hall", "mailto:admin@example.com"));
            assertNull(d.casa.createStream("@roof", "http://bad host/"));
            assertNull(d.casa.createStream("@cellar", null));
            assertEquals(plain, d.casa.streams.get("@hall"));
            assertFalse(d.casa.streams.containsKey("@shed") || d.casa.streams.containsKey("@roof"));
        }
    }

    /** The dialog shown under this tag, or null. */
    static AlertDialog dialog(AppDriver d, String tag) {
        DialogFragment page = d.page(tag);
        // Null when there is no fragment under the tag or it has no dialog yet; a dialog that has
        // been built but is not showing also counts as absent.
        AlertDialog dialog = page != null ? (AlertDialog) page.getDialog() : null;
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void enterPassword(AppDriver d, String password) {
        AlertDialog dialog = dialog(d, "askForPassword");
        // The screen dump goes into the failure message to show what was open instead.
        assertNotNull("no password dialog\n" + d.screen(), dialog);
        EditText field = dialog.findViewById(R.id.password);
        field.setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
    }

    /** Sends a request through the app's cloud client and waits for its result and data. */
    static Object[] call(AppDriver d, CloudConnector cloud, String path, String session, String method, JSONObject body,
            ResponseFormat format) {
        // Slot 0 receives the result code and slot 1 the data; an array is used because the
        // callback cannot assign to a local variable.
        Object[] result = new Object[2];
        cloud.sendRequest(path, path + ": ", session, false, method, body, format, (code, data) -> {
            result[0] = code;
            result[1] = data;
        });
        // Waits up to twenty seconds for the callback to set a code; the path is named in the
        // failure message.
        assertTrue("no answer to " + path, d.await(() -> result[0] != null, 20000));
        return result;
    }
}
