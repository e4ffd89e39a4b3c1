package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.HueBridgeStandIn;
import veldenia.ambi.hosts.LampStandIn;

/** J38, J39, J41: DALI bus, Hue bridge and the cloud bridge stream. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    LampStandIn radio;

    @Before
    public void radio() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        radio = LampStandIn.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void off() {
        radio.close();
    }

    /** The phone is on Wi-Fi (Hue bridges are looked for on the local network). */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(cm.getActiveNetwork(), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    @Test
    public void hueBridgePairedIntoNewNetwork() throws Exception {
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        bridge.start();
        try {
            bridge.configure(RuntimeEnvironment.getApplication());
            int light = bridge.addLight("Hue go", "Extended color light", "LLC020");
            wifi();
            try (AppDriver d = AppDriver.startAccepted()) {
                boolean shown = d.await(() -> d.page("HueGatewayPage") != null && d.view(R.id.hue_pair) != null, 10000);
                System.out.println("HUE0 " + shown + "\n" + d.screen());
                bridge.pressLinkButton();
                d.tap(R.id.hue_pair);
                boolean opened = d.await(() -> d.view(R.id.unit_grid) != null, 10000);
                d.await(() -> false, 3000);
                System.out.println("HUE1 " + opened + " " + bridge.users + "\n" + d.screen());
            }
        } finally {
            bridge.stop();
        }
    }
}
