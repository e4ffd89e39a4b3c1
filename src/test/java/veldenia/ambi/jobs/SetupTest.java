/*
 * Sets up wall switches in a network through the two routes the app offers: tapping the switch's
 * NFC tag, or scanning its printed code through the barcode capture activity. Both tests start the
 * test cloud with two product fixtures, make a new open network through the network add page, and
 * go from the home screen to the switch list. Each then checks the unit the app added to the
 * current network by looking it up by name. The NFC test also checks what the app wrote back to
 * the tag.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.nfc.NfcAdapter;
import app.core.pages.SensorBarcodeListener;
import com.google.android.gms.vision.barcode.Barcode;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.barcodereader.barcode.BarcodeCaptureActivity;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.LampStandIn;
import veldenia.ambi.hosts.NfcTagStandIn;

/** J4, J5: an EnOcean switch or sensor set up by its NFC tag or its printed code. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Scans the current network's units in order and returns the first whose name equals the given
     * one, or null when none matches.
     */
    static app.model.Unit unitNamed(String name) {
        for (app.model.Unit u : veldenia.ambi.ui.Casa.instance.domain.currentNetwork.getUnits()) {
            if (name.equals(u.name())) {
                return u;
            }
        }
        return null;
    }

    /** Makes an open network on the add page, as a user does (it is stored in the cloud); its lamp grid opens. */
    static CloudServer.Network newNetwork(AppDriver d) {
        // Chooses the regular-firmware option, names the network, sets its type to open and gives
        // the manager e-mail and password before saving.
        d.tap(R.id.networks).tap(R.id.networks_add);
        DeviceTest.tapInDialog(d, "Regular firmware");
        d.type(R.id.network_page_name, "Office");
        d.tap(R.id.network_page_type_container).tapText("Open");
        d.type(R.id.network_page_email, "admin@example.com").type(R.id.network_page_managerpw, "secret1");
        d.tap(R.id.actionBarRight);
        // Saving goes through the cloud, so the test waits up to ten seconds for the page to close
        // and the server to hold a network.
        assertTrue(d.await(() -> d.page("NetworkPage") == null && !CloudServer.networks().isEmpty(), 10000));
        assertTrue(d.await(() -> d.page("UnitGridHelp") != null, 5000));
        ((androidx.fragment.app.DialogFragment) d.page("UnitGridHelp")).getDialog().cancel();
        d.idle();
        // Returns the first network the server's map yields; the wait above proved the map is not
        // empty.
        return CloudServer.networks().values().iterator().next();
    }

    /** The cloud knows the EnOcean switch (200001) and sensor (300000) the codes name. */
    static void serveFixtures() throws Exception {
        // The server is started before the fixtures are added, and each fixture is keyed by the
        // same id its JSON carries.
        CloudServer.start();
        CloudServer.putFixture(200001, new JSONObject("{\"id\":200001,\"type\":5,\"vendor\":\"EnOcean\",\"model\":\"Wall switch\","
                + "\"stateLength\":8,\"hasPushButton\":true,\"pushButtonCount\":4,\"controls\":[]}"), null);
        CloudServer.putFixture(300000, new JSONObject("{\"id\":300000,\"type\":3,\"vendor\":\"EnOcean\",\"model\":\"Multisensor\","
                + "\"stateLength\":8,\"hasPresenceSensor\":true,\"controls\":[]}"), null);
    }

    /** J4: the switch list's add opens the NFC page; the switch's tag sets the switch up. */
    @Test
    public void switchSetUpByNfcTag() throws Exception {
        // The NFC hardware, the NFC system feature and an enabled default adapter are all set, so
        // the app sees a phone that can read tags.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // The sixteen key bytes are distinct known values, so the unit's key can be compared as
        // hex further down.
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (0xa0 + i);
        }
        // The sequence counter given here (7) is the one the new unit is expected to carry.
        NfcTagStandIn tag = NfcTagStandIn.ptm215b(0x0012abcd, 7, key, 8);
        serveFixtures();
        try (AppDriver d = AppDriver.startAccepted()) {
            newNetwork(d);
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_wallswitches);
            d.tap(R.id.empty_wallswitch_button);
            assertTrue(d.await(() -> d.page("DolphinNfcPage") != null, 5000));
            // The tag reaches the app the way Android delivers a discovered tag: as a new intent
            // to the running activity.
            d.controller.newIntent(tag.intent());
            d.idle();
            // the app authenticated to the tag, read the switch and wrote the network's channels
            assertTrue(d.await(() -> d.page("DolphinNfcPage") == null, 5000));
            app.core.model.Unit network = veldenia.ambi.ui.Casa.instance.domain.currentNetwork;
            assertEquals("20020000", LampStandIn.hex(tag.page(14)));
            // Each of the first two bytes of tag page 24 holds one byte of the network's channel
            // value plus 39; for example, a low byte of 11 is written as 50.
            assertEquals((network.channels & 0xff) + 39, tag.page(24)[0] & 0xff);
            assertEquals((network.channels >> 8 & 0xff) + 39, tag.page(24)[1] & 0xff);
            // PTM215BID<address>OOB<key> made the switch a unit of the network
            app.model.Unit unit = unitNamed("PTM215B");
            assertNotNull(unit);
            // The tag's id 0x0012abcd appears as the last four bytes of the unit's address.
            assertEquals("E2:15:00:12:AB:CD", unit.address.toString());
            assertEquals(LampStandIn.hex(key), unit.securityKey);
            assertEquals(7, unit.sequenceCounter);
            // the switch list shows it once its product is known
            assertTrue(d.await(() -> unit.isSwitch(), 5000));
            d.idle();
            assertNotNull(d.screen(), d.findText(d.root(), "PTM215B"));
        }
    }

    /** J5: the code the capture activity returns sets a switch up. */
    @Test
    public void switchSetUpByBarcode() throws Exception {
        serveFixtures();
        // Granting the camera permission ahead of time lets the scan start without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (AppDriver d = AppDriver.startAccepted()) {
            newNetwork(d);
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_wallswitches);
            // The list's add button shows only on a phone with NFC (which then sets up by NFC), so
            // the scan is started the way the add button's admin answer starts it without NFC.
            new SensorBarcodeListener(d.page("SwitchListPage"), false).onClick(null);
            d.idle();
            // Takes the activity the listener started for a result, so its intent can be checked
            // and answered.
            Intent scan = shadowOf(d.casa).getNextStartedActivityForResult().intent;
            assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
            // the capture activity returns the code it read
            Intent result = new Intent().putExtra("Barcode", new Barcode(0, "PTM215BID0012abcdOOB00112233445566778899aabbccddeeff", null, 0));
            shadowOf(d.casa).receiveResult(scan, 0, result);
            d.idle();
            app.model.Unit unit = unitNamed("PTM215B");
            assertNotNull(unit);
            assertEquals("E2:15:00:12:AB:CD", unit.address.toString());
            assertEquals("00112233445566778899aabbccddeeff", unit.securityKey);
        }
    }
}
