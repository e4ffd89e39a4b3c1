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

    @Test
    public void explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try (AppDriver d = AppDriver.startAccepted()) {
            openSetup(d);
            System.out.println("SCREEN\n" + d.screen());
        }
    }
}
