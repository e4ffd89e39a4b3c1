package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;

/** J15-J19: account, privileges, sites and sharing through the cloud replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static AppDriver startWithSites() {
        AppDriver d = AppDriver.startAccepted();
        d.tap(R.id.app_settings_button);
        d.tap(R.id.setting_site);
        d.idleFor(1000);
        return d;
    }

    @Test
    public void createAccount() {
        try (AppDriver d = startWithSites()) {
            System.out.println("SCREEN1\n" + d.screen());
            d.tap(R.id.account);
            System.out.println("SCREEN2\n" + d.screen());
            d.tap(R.id.user_page_create);
            System.out.println("SCREEN3\n" + d.screen());
        }
    }
}
