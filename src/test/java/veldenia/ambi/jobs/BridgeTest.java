package veldenia.ambi.jobs;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.DaliGear;
import veldenia.ambi.hosts.LampStandIn;

/** J38: the DALI bus behind a Bluetooth DALI gateway (J39 and J41 are in HueAndStreamTest). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Installed before each test and closed after it; the test adds its gateway to it before the
     * app starts, so the first scan sees it.
     */
    LampStandIn radio;

    @Before
    public void radio() throws Exception {
        radio = LampStandIn.install(RuntimeEnvironment.getApplication());
        // The gateway's pairing relies on the maker key and shared fixtures set up there; fixture
        // 5 is added on top of them by the test itself.
        DeviceTest.serveFixtures();
    }

    @After
    public void off() {
        radio.close();
    }

    /** J38: a DALI gateway's details scan its bus; one gear's details; a rescan from the diagnostic menu. */
    @Test
    public void daliBusOfGateway() throws Exception {
        // Fixture 5 gives the gateway a single 8-bit dimmer control; its id is the first argument
        // handed to addDaliGateway below.
        CloudServer.putFixture(5, new JSONObject("{\"id\":5,\"type\":6,\"vendor\":\"Veldenia\",\"model\":\"DALI gateway\",\"mode\":\"DALI Gateway\","
                + "\"stateLength\":8,\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}"), null);
        // The gear at 3 and 7 is what the bus scan is expected to list as A3 and A7 further down.
        BtLamp gateway = radio.addDaliGateway(5, 3, 7);
        // A nonzero level on the first gear is what its details page is expected to report as on.
        gateway.gear.get(0).level = 200;
        try (AppDriver d = AppDriver.startAccepted()) {
            assertTrue(d.await(() -> d.page("DeviceFoundPage") != null, 10000));
            d.tap(R.id.found_device_button_view);
            assertTrue(d.await(gateway::isPaired, 10000));
            assertTrue(d.await(() -> d.page("UnitGridHelp") != null, 10000));
            ((androidx.fragment.app.DialogFragment) d.page("UnitGridHelp")).getDialog().cancel();
            assertTrue(d.await(() -> d.page("updateNotify") != null, 10000));
            DeviceTest.tapInDialog(d, d.app.getString(R.string.btn_remindLater));
            // the gateway's details page scans its DALI bus and lists the gear found on it
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_devices);
            assertTrue(d.await(() -> d.findText(d.root(), "DALI gateway") != null, 5000));
            DeviceTest.longPressText(d, "DALI gateway");
            DeviceTest.tapInDialog(d, d.app.getString(R.string.btn_more_info));
            // The bus scan gets a longer wait than the other steps, as both gear entries must
            // appear.
            assertTrue(d.await(() -> d.findText(d.root(), "DALI A3: ?") != null && d.findText(d.root(), "DALI A7: ?") != null, 15000));
            // one gear's details: its status answered on the bus (lamp on)
            d.tapText("DALI A3: ?");
            assertTrue(d.await(() -> d.page("DALIDevicePaage") != null && d.findText(d.root(), "on") != null, 5000));
            d.tap(R.id.actionBarLeft);
            // gear added to the bus shows after a scan from the diagnostic menu
            gateway.gear.add(new DaliGear(9));
            d.tapText("Unit Address");
            DeviceTest.tapInDialog(d, "Scan DALI devices");
            assertTrue(d.await(() -> d.page("DALIscan") != null, 5000));
            DeviceTest.tapInDialog(d, d.app.getString(R.string.btn_ok));
            assertTrue(d.await(() -> d.findText(d.root(), "DALI A9: ?") != null, 15000));
        }
    }
}
