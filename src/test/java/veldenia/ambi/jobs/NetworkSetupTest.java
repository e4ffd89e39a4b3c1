package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.jobs.NetworkTest.createNetwork;
import static veldenia.ambi.jobs.NetworkTest.dialog;
import static veldenia.ambi.jobs.NetworkTest.press;
import static veldenia.ambi.jobs.NetworkTest.tapIn;

import android.view.View;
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
}
