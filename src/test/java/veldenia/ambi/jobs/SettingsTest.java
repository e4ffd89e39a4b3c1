/*
 * Drives the home screen's settings page the way a user does and checks the result in the app's
 * shared domain state, in the on-screen views and in the test cloud server's records. Each test
 * starts the app with the terms already accepted and closes it at the end of its try block. The
 * tests cover the notification toggle and language choice surviving a reopen, turning on sites and
 * accounts, resetting all data after a login, an admin login opened by the feedback page's utility
 * command, feedback sent with diagnostics, and the server rows a debug build shows.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.jobs.AccountTest.account;
import static veldenia.ambi.jobs.AccountTest.dialog;
import static veldenia.ambi.jobs.AccountTest.press;

import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AlertDialog;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.ui.Casa;

/** J56 app settings and J57 feedback, from the home screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reads the text of the view with this id; the cast fails the test if that view is not a
     * TextView.
     */
    static String text(AppDriver d, int id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    @Test
    public void togglesAndLanguageAreKept() {
        try (AppDriver d = AppDriver.startAccepted()) {
            // The Account tile is missing until sites and accounts are turned on below.
            assertNull(d.view(R.id.account));
            d.tap(R.id.app_settings_button);
            assertTrue(text(d, R.id.app_version_footer).startsWith("Version 20211213 "));
            // Tapping the new-devices toggle from its default sets the domain flag that disables
            // device notifications.
            d.tap(R.id.setting_notifyNewDevices);
            assertTrue(Casa.instance.domain.deviceNotificationDisabled);
            d.tap(R.id.select_language).tapText("English");
            assertEquals("en", Casa.instance.domain.preferredUiLanguage);
            // Settings is opened again so the language label and the toggle are read back from
            // stored state rather than left over from the first visit.
            d.tap(R.id.app_settings_button);
            assertEquals("English", text(d, R.id.languge_text));
            assertFalse(((ToggleButton) d.view(R.id.setting_notifyNewDevices)).isChecked());
            // Sites and accounts on: the app starts over with the Account and Sites tiles.
            d.tap(R.id.setting_site);
            // The screen dump is the assertion's failure message, so a failure shows what was on
            // screen.
            assertNotNull(d.screen(), d.view(R.id.account));
            assertNotNull(d.view(R.id.site));
        }
    }

    @Test
    public void resetAllData() {
        try (AppDriver d = AppDriver.startAccepted()) {
            // Sites have to be on first, or the Account tile needed for the login is not there.
            d.tap(R.id.app_settings_button).tap(R.id.setting_site);
            account("ivy@example.com", "pw");
            d.tap(R.id.account).type(R.id.user_page_email, "ivy@example.com").type(R.id.user_page_password, "pw");
            d.tap(R.id.actionBarRight);
            // The login goes through the cloud, so the test waits up to five seconds for the
            // domain's user to be set.
            assertTrue(d.await(() -> Casa.instance.domain.user != null, 5000));
            d.tap(R.id.actionBarLeft);
            // The home screen shows the e-mail of the account that is signed in.
            assertTrue(d.await(() -> "ivy@example.com".equals(text(d, R.id.username)), 3000));

            d.tap(R.id.app_settings_button).tap(R.id.setting_reset);
            // Confirming the reset dialog clears the domain's user at once; the home screen's name
            // field empties only after the UI has had time to settle.
            press(d, dialog(d, "resetCache"), AlertDialog.BUTTON_POSITIVE);
            assertNull(Casa.instance.domain.user);
            d.idleFor(1500);
            assertEquals("", text(d, R.id.username));
        }
    }

    @Test
    public void adminLoginAfterUtilityCommand() {
        try (AppDriver d = AppDriver.startAccepted()) {
            // The server is given an admin account with these credentials so the login below can
            // succeed.
            CloudServer.putAdmin("support", "s3cret");
            d.tap(R.id.app_settings_button);
            // Before the utility command, the admin login row is not on the settings page at all.
            assertNull(d.view(R.id.setting_admin_login));
            // The feedback page's "#utility" command turns on the utility rows.
            d.tap(R.id.setting_feedback);
            // Sending the command text from the feedback page turns on the utility flag instead of
            // sending it as feedback.
            d.type(R.id.feedback_message, "#utility").tap(R.id.actionBarRight);
            assertTrue(Casa.instance.domain.utilityEnabled);
            d.tap(R.id.actionBarLeft);
            d.tap(R.id.setting_admin_login);
            // The fields are filled directly on the dialog's views, then the positive button sends
            // the login.
            AlertDialog login = dialog(d, "adminLogin");
            ((TextView) login.findViewById(R.id.email)).setText("support");
            ((TextView) login.findViewById(R.id.epassword)).setText("s3cret");
            press(d, login, AlertDialog.BUTTON_POSITIVE);
            // The admin user name row appears only after the server has accepted the login, so the
            // test waits up to five seconds for it.
            assertTrue(d.screen(), d.await(() -> d.view(R.id.setting_admin_username_text) != null, 5000));
            assertEquals("support", text(d, R.id.setting_admin_username_text));
            assertNotNull(Casa.instance.domain.adminSession);
        }
    }

    @Test
    public void feedbackWithDiagnostics() throws Exception {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.app_settings_button).tap(R.id.setting_feedback);
            d.type(R.id.feedback_email, "kim@example.com").type(R.id.feedback_message, "The lamp flickers.");
            d.tap(R.id.actionBarRight);
            // Both conditions must hold: the server has the message and the feedback page has
            // closed, so the send has fully finished.
            assertTrue(d.screen(), d.await(() -> !CloudServer.feedback().isEmpty() && d.page("FeedbackPage") == null, 5000));
            JSONObject sent = CloudServer.feedback().get(0);
            assertEquals("kim@example.com", sent.getString("email"));
            assertEquals("The lamp flickers.", sent.getString("message"));
            // The report carries a diagnostics object with at least client and internet
            // reachability entries next to the user's text.
            JSONObject diagnostics = sent.getJSONObject("diagnostics");
            assertTrue(diagnostics.has("client"));
            assertTrue(diagnostics.has("internetReachability"));
        }
    }

    /**
     * J56 in a developer build (the server rows show only then): the version check reports the
     * server's newer release, and the server row takes a custom host.
     */
    @Test
    public void serverRowsOfADeveloperBuild() {
        // This static debug flag brings up the server rows; it is reset in the finally block so
        // later tests in the same run do not see a developer build.
        app.util.Log2.debugEnabled = true;
        try (AppDriver d = AppDriver.startAccepted()) {
            // Changes to the shared server state are made while holding its lock, as in the other
            // tests.
            synchronized (CloudServer.state()) {
                CloudServer.state().androidVersion = "20220301";
            }
            d.tap(R.id.app_settings_button);
            assertTrue(d.screen(), d.await(() -> d.view(R.id.version_latest_value) != null
                    && text(d, R.id.version_latest_value).equals(app.util.UiUtils.formatVersion("20220301")), 5000));
            assertTrue(text(d, R.id.version_footer).contains("/app/download/"));
            d.tap(R.id.select_server).tapText("Custom");
            AlertDialog host = dialog(d, "sceneName");
            ((TextView) host.findViewById(R.id.scene_name)).setText(CloudServer.url().replace("127.0.0.1", "localhost"));
            press(d, host, AlertDialog.BUTTON_POSITIVE);
            // The app stores the custom host with its API path added, giving the server URL plus
            // the suffix.
            assertEquals(CloudServer.url().replace("127.0.0.1", "localhost") + "/api/", Casa.instance.cloudConnector.baseUrl.toString());
        } finally {
            app.util.Log2.debugEnabled = false;
        }
    }
}
