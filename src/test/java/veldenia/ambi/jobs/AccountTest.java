/*
 * Drives the account, privilege, site and sharing screens through AppDriver against the local
 * CloudServer. Helpers seed accounts and sites straight into the server's state under its lock.
 * Each test then acts on the screen and checks both the UI and the server's records. Server
 * answers come on other threads, so results are polled with await for up to 5 s before asserting.
 * Each driver runs in try-with-resources so that close stops the server afterwards.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;

/** J15-J19: account, privileges, sites and sharing through the cloud replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** Starts the app and turns on sites and accounts in the app settings, as a user does. */
    static AppDriver startWithSites() {
        AppDriver d = AppDriver.startAccepted();
        d.tap(R.id.app_settings_button).tap(R.id.setting_site);
        return d;
    }

    /** The alert shown under this tag, once it is there. */
    static AlertDialog dialog(AppDriver d, String tag) {
        // The await result is not checked here; if the dialog never appears, assertNotNull fails
        // with the screen dump instead.
        d.await(() -> d.page(tag) != null && ((DialogFragment) d.page(tag)).getDialog() != null, 5000);
        DialogFragment f = d.page(tag);
        assertNotNull("no dialog " + tag + "\n" + d.screen(), f);
        return (AlertDialog) f.getDialog();
    }

    static String message(AlertDialog dialog) {
        // android.R.id.message is the platform AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AppDriver d, AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        d.idle();
    }

    /** An account on the server, as if made earlier. */
    static CloudServer.Account account(String email, String password) {
        // The uuid is derived from the email, so calling this twice with one email replaces the
        // first account in the map.
        CloudServer.Account account = new CloudServer.Account("u-" + email);
        account.email = email;
        account.password = password;
        // The server answers the app on other threads that read this state, hence the lock on the
        // state object.
        synchronized (CloudServer.state()) {
            CloudServer.state().accounts.put(account.uuid, account);
        }
        return account;
    }

    static CloudServer.Site site(String name, CloudServer.Account account, int role) {
        synchronized (CloudServer.state()) {
            CloudServer.Site site = new CloudServer.Site(CloudServer.state().newId());
            site.name = name;
            // The role becomes the account's entry in the site's acl; the tests pass USER, MANAGER
            // or ADMIN.
            site.acl.put(account.uuid, role);
            CloudServer.state().sites.put(site.id, site);
            return site;
        }
    }

    /** Logs in on the account page (opened from the home tile) and goes back to the home screen. */
    static void logIn(AppDriver d, String email, String password) {
        // Opens the account page, fills both fields and presses the Save action, actionBarRight.
        d.tap(R.id.account).type(R.id.user_page_email, email).type(R.id.user_page_password, password);
        d.tap(R.id.actionBarRight);
        // Waiting for the logout button waits out the server's reply to the login.
        assertTrue(d.screen(), d.await(() -> d.view(R.id.user_page_logout) != null, 5000));
        d.tap(R.id.actionBarLeft);
    }

    static void longPressText(AppDriver d, String text) {
        View v = d.findText(d.root(), text);
        assertNotNull("no \"" + text + "\"\n" + d.screen(), v);
        // Climbs to the nearest long-clickable ancestor, since the text itself is a label inside
        // the row.
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        d.idle();
    }

    /** Taps the menu item with this text in the action menu shown under this tag. */
    static void tapMenu(AppDriver d, String tag, String text) {
        DialogFragment menu = d.page(tag);
        assertNotNull("no menu " + tag, menu);
        // The menu lives in its own dialog window, not under root(), so the search starts at that
        // window's top view.
        View item = d.findText(menu.getDialog().getWindow().getDecorView(), text);
        assertNotNull("no item " + text, item);
        item.performClick();
        d.idle();
    }

    /** The one-time help over the site's network grid: a user taps it away. */
    static void closeHint(AppDriver d) {
        // The hint shows on opening a site's main page; cancel() closes it as a tap outside would.
        assertTrue(d.await(() -> d.page("UnitGridHelp") != null, 5000));
        ((DialogFragment) d.page("UnitGridHelp")).getDialog().cancel();
        d.idle();
    }

    static String text(AppDriver d, int id) {
        // Texts are read from resources, so the checks match whatever locale the app runs in.
        return d.app.getString(id);
    }

    @Test
    public void createEditAndLogOut() {
        try (AppDriver d = startWithSites()) {
            d.tap(R.id.account).tap(R.id.user_page_create);
            d.type(R.id.user_page_email, "ann@example.com");
            // A new account needs a password: with only the email typed, Save stays off.
            assertFalse(d.view(R.id.actionBarRight).isEnabled());
            d.type(R.id.user_page_password, "secret1").type(R.id.user_page_first, "Ann");
            d.tap(R.id.actionBarRight);
            assertTrue(d.screen(), d.await(() -> CloudServer.account("ann@example.com") != null
                    && d.view(R.id.user_page_logout) != null, 5000));
            assertEquals("secret1", CloudServer.account("ann@example.com").password);
            assertEquals("Ann", CloudServer.account("ann@example.com").firstName);

            // The current last-name field is kept; a different view at that id afterwards shows
            // that the page was rebuilt by the answer.
            View form = d.view(R.id.user_page_last);
            d.type(R.id.user_page_last, "Lee").tap(R.id.actionBarRight);
            // the answer rebuilds the page; logging out before it would let the answer sign in again
            assertTrue(d.await(() -> "Lee".equals(CloudServer.account("ann@example.com").lastName)
                    && d.view(R.id.user_page_last) != form, 5000));

            d.tap(R.id.user_page_logout);
            // Checked right after the tap with no await: the logged-out form is on screen once
            // tap's idle has run.
            assertNotNull(d.view(R.id.user_page_create));
            assertNull(d.view(R.id.user_page_logout));
        }
    }

    @Test
    public void wrongPasswordRefusedThenResetLoginAndDelete() {
        try (AppDriver d = startWithSites()) {
            account("bob@example.com", "right");
            d.tap(R.id.account);
            d.type(R.id.user_page_email, "bob@example.com").type(R.id.user_page_password, "wrong");
            d.tap(R.id.actionBarRight);
            AlertDialog alert = dialog(d, "UserPageAlert");
            assertEquals(text(d, R.string.user_login_failed), message(alert));
            press(d, alert, AlertDialog.BUTTON_POSITIVE);
            // A refused login leaves the page logged out.
            assertNull(d.view(R.id.user_page_logout));

            d.tap(R.id.user_page_forgot);
            alert = dialog(d, "UserPageAlert");
            assertEquals(text(d, R.string.user_password_reset_sent), message(alert));
            press(d, alert, AlertDialog.BUTTON_POSITIVE);
            // The reset mail's text is typed in as the password below, and the login then succeeds
            // with it.
            String mailed = CloudServer.mails().get(0).text;
            assertEquals("bob@example.com", CloudServer.mails().get(0).to);

            d.type(R.id.user_page_password, mailed).tap(R.id.actionBarRight);
            assertTrue(d.screen(), d.await(() -> d.view(R.id.user_page_delete) != null, 5000));

            d.tap(R.id.user_page_delete);
            // The delete confirmation has its own password field, which is filled before
            // confirming.
            AlertDialog confirm = dialog(d, "DeleteUser");
            ((TextView) confirm.findViewById(R.id.password)).setText(mailed);
            press(d, confirm, AlertDialog.BUTTON_POSITIVE);
            // Waits for the server to drop the account before looking for the success alert.
            assertTrue(d.await(() -> CloudServer.account("bob@example.com") == null, 5000));
            alert = dialog(d, "UserPageAlert");
            assertEquals(text(d, R.string.user_delete_success), message(alert));
        }
    }

    @Test
    public void privilegesListAndDelete() {
        try (AppDriver d = startWithSites()) {
            CloudServer.Account carol = account("carol@example.com", "pw");
            // Two sites with different roles, so deleting one privilege can be seen to leave the
            // other site and its MANAGER role unchanged.
            CloudServer.Site villa = site("Villa", carol, CloudServer.USER);
            CloudServer.Site barn = site("Barn", carol, CloudServer.MANAGER);
            logIn(d, "carol@example.com", "pw");
            d.tap(R.id.account).tap(R.id.user_page_privileges);
            assertNotNull(d.screen(), d.findText(d.root(), "Villa"));
            assertNotNull(d.findText(d.root(), "Barn"));
            longPressText(d, "Villa");
            tapMenu(d, "Acl", text(d, R.string.btn_delete));
            // The server's acl is checked first, then the list row, which goes away after the
            // reply.
            assertTrue(d.await(() -> !villa.acl.containsKey(carol.uuid), 5000));
            assertTrue(d.await(() -> d.findText(d.root(), "Villa") == null, 5000));
            assertNotNull(d.findText(d.root(), "Barn"));
            assertEquals(Integer.valueOf(CloudServer.MANAGER), barn.acl.get(carol.uuid));
        }
    }

    @Test
    public void sitesListRefreshOpen() {
        try (AppDriver d = startWithSites()) {
            CloudServer.Account dave = account("dave@example.com", "pw");
            site("Villa", dave, CloudServer.ADMIN);
            logIn(d, "dave@example.com", "pw");
            d.tap(R.id.site);
            assertNotNull(d.screen(), d.findText(d.root(), "Villa"));
            // Added after the list is shown, so this site only appears after the refresh action,
            // actionBarRightSecondImage.
            site("Barn", dave, CloudServer.USER);
            d.tap(R.id.actionBarRightSecondImage);
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), "Barn") != null, 5000));
            d.tapText("Villa");
            assertTrue(d.screen(), d.await(() -> d.page("mainPage") != null, 5000));
            // Opening a site shows the main page with the site's name as its title.
            assertEquals("Villa", ((TextView) d.view(R.id.actionBarTitle)).getText().toString());
        }
    }

    @Test
    public void siteCreateEditDelete() {
        try (AppDriver d = startWithSites()) {
            CloudServer.Account erin = account("erin@example.com", "pw");
            logIn(d, "erin@example.com", "pw");
            // With no sites the list shows an empty-state button, which opens the new-site page.
            d.tap(R.id.site).tap(R.id.empty_schedule_button);
            d.type(R.id.site_page_name, "Lodge").type(R.id.site_page_address, "1 Hill Road");
            d.tap(R.id.actionBarRight);
            // Waits until the server holds a site and SitePage has closed.
            assertTrue(d.screen(), d.await(() -> !CloudServer.sites().isEmpty() && d.page("SitePage") == null, 5000));
            // The server holds exactly one site here, so the first value is the new one.
            CloudServer.Site lodge = CloudServer.sites().values().iterator().next();
            assertEquals("Lodge", lodge.name);
            assertEquals("1 Hill Road", lodge.address);
            // The creator gets the ADMIN role on the new site.
            assertEquals(Integer.valueOf(CloudServer.ADMIN), lodge.acl.get(erin.uuid));

            d.tapText("Lodge");
            assertTrue(d.screen(), d.await(() -> d.page("mainPage") != null, 5000));
            d.tapText("More");
            d.tap(R.id.more_site_setup);
            d.type(R.id.site_page_name, "Lodge West").tap(R.id.actionBarRight);
            // lodge is the server's own record, so the rename shows on it without looking it up
            // again.
            assertTrue(d.await(() -> "Lodge West".equals(lodge.name) && d.page("SitePage") == null, 5000));

            d.tap(R.id.more_site_setup).tap(R.id.site_page_delete);
            AlertDialog confirm = dialog(d, "DeleteSite");
            ((TextView) confirm.findViewById(R.id.password)).setText("pw");
            // Confirming with the account's password deletes the site on the server.
            press(d, confirm, AlertDialog.BUTTON_POSITIVE);
            assertTrue(d.await(() -> CloudServer.sites().isEmpty(), 5000));
        }
    }

    @Test
    public void shareSite() {
        try (AppDriver d = startWithSites()) {
            CloudServer.Account fred = account("fred@example.com", "pw");
            CloudServer.Account gina = account("gina@example.com", "pw2");
            CloudServer.Site villa = site("Villa", fred, CloudServer.ADMIN);
            // A second account gets USER access directly in the acl, as if it had been shared
            // earlier.
            villa.acl.put(gina.uuid, CloudServer.USER);
            logIn(d, "fred@example.com", "pw");
            d.tap(R.id.site).tapText("Villa");
            assertTrue(d.screen(), d.await(() -> d.page("mainPage") != null, 5000));
            // The one-time grid help opens over the main page and is closed before More is tapped.
            closeHint(d);
            d.tapText("More");
            d.tap(R.id.more_site_privileges);
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), "gina@example.com") != null, 5000));
            // Tapping the account's row and then Control raises its role from USER to MANAGER on
            // the server.
            d.tapText("gina@example.com").tapText("Control");
            assertTrue(d.await(() -> villa.acl.get(gina.uuid) == CloudServer.MANAGER, 5000));
            d.tap(R.id.actionBarLeft);
            // Goes back to the privileges list, whose right action opens the add-user dialog.
            d.tap(R.id.actionBarRight);
            AlertDialog add = dialog(d, "addUser");
            ((TextView) add.findViewById(R.id.resetemail)).setText("hal@example.com");
            // Adding an email with no account creates that account on the server with USER access
            // and sends it a mail, the first in the server's list.
            press(d, add, AlertDialog.BUTTON_POSITIVE);
            assertTrue(d.await(() -> d.findText(d.root(), "hal@example.com") != null, 5000));
            assertEquals(Integer.valueOf(CloudServer.USER), villa.acl.get(CloudServer.account("hal@example.com").uuid));
            assertEquals("hal@example.com", CloudServer.mails().get(0).to);

            longPressText(d, "gina@example.com");
            // Deleting from the long-press menu removes both the acl entry and the list row.
            tapMenu(d, "SitePrivileges", text(d, R.string.btn_delete));
            assertTrue(d.await(() -> d.findText(d.root(), "gina@example.com") == null, 5000));
            assertNull(villa.acl.get(gina.uuid));
        }
    }
}
