package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.LampStandIn;

/** J31-J37, J40: the Bluetooth devices around the phone, through the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    LampStandIn lamps;

    @Before
    public void radio() throws Exception {
        lamps = LampStandIn.install(RuntimeEnvironment.getApplication());
        serveFixtures();
    }

    /** The cloud knows the maker key the lamps sign with, the downlight (fixture 1) and its spot model (2). */
    static void serveFixtures() throws Exception {
        CloudServer.start();
        CloudServer.putPublicKey(LampStandIn.MAKER_KEY_ID, LampStandIn.hex(LampStandIn.makerPublicKey()));
        // Fixture 1 lists fixture 2 as an appearance, which is the Spot model picked in the
        // pairing wizard test.
        CloudServer.putFixture(1, new JSONObject("{\"id\":1,\"type\":0,\"vendor\":\"Veldenia\",\"model\":\"Downlight\","
                + "\"stateLength\":8,\"appearances\":[2],\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}"), null);
        CloudServer.putFixture(2, new JSONObject("{\"id\":2,\"type\":0,\"vendor\":\"Veldenia\",\"model\":\"Spot\","
                + "\"stateLength\":8,\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}"), null);
    }

    @After
    public void off() {
        lamps.close();
    }

    /** The "device found" popup adds the lamp to a new network; the network's lamp grid opens. */
    static void addToNewNetwork(AppDriver d, BtLamp lamp) {
        openNewNetwork(d, lamp);
        // Putting off the firmware reminder leaves the grid that openNewNetwork has opened usable.
        tapInDialog(d, d.app.getString(R.string.btn_remindLater));
    }

    /** As addToNewNetwork, up to the firmware reminder the first connection brings. */
    static void openNewNetwork(AppDriver d, BtLamp lamp) {
        assertTrue(d.await(() -> d.page("DeviceFoundPage") != null, 10000));
        d.tap(R.id.found_device_button_view);
        assertTrue(d.await(lamp::isPaired, 10000));
        // The screen dump becomes the failure message if the grid or the lamp never shows.
        assertTrue(d.screen(), d.await(() -> d.view(R.id.unit_grid) != null && d.findText(d.root(), "Downlight") != null, 5000));
        // the lamp's link is open once it told the network where its unit stands
        assertTrue(d.await(() -> veldenia.ambi.ui.Casa.instance.domain.currentNetwork.getUnits().get(0).online, 10000));
        // the grid's one-time help is tapped away, the firmware reminder put off
        assertTrue(d.await(() -> d.page("UnitGridHelp") != null, 5000));
        ((DialogFragment) d.page("UnitGridHelp")).getDialog().cancel();
        // Ends with the reminder still open, so callers choose between putting it off and starting
        // an update.
        assertTrue(d.await(() -> d.page("updateNotify") != null, 5000));
    }

    static View inDialogs(AppDriver d, String text) {
        // Returns the first match in shown order among dialogs still showing, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View v = d.findText(dialog.getWindow().getDecorView(), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static void tapInDialog(AppDriver d, String text) {
        View v = inDialogs(d, text);
        assertNotNull("no \"" + text + "\" in a dialog", v);
        // Climbs from the text to its nearest clickable ancestor, since the text usually sits
        // inside a clickable row; with none, the topmost view is clicked.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        d.idle();
    }

    static void longPressText(AppDriver d, String text) {
        View v = d.findText(d.root(), text);
        assertNotNull("no \"" + text + "\"\n" + d.screen(), v);
        // The same climb, for the nearest ancestor that takes long clicks.
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        d.idle();
    }

    /** A tap on a lamp cell of the grid, as the finger gives it. */
    static void tapCell(AppDriver d, String label) {
        // The label must be on screen; its parent is the cell that takes the touches.
        View cell = (View) d.findText(d.root(), label).getParent();
        long t = SystemClock.uptimeMillis();
        // Down and up share one down time and come 50 ms apart, so the cell sees a single tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, cell.getWidth() / 2f, cell.getHeight() / 2f, 0);
            cell.dispatchTouchEvent(e);
            e.recycle();
            d.idleFor(50);
        }
        d.idleFor(500);
    }

    /** J31: the home "Nearby lamps" tile lists the lamp; its details come from the menu. */
    @Test
    public void nearbyLampsAndDeviceInfo() {
        lamps.addLamp(1);
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.devices);
            assertTrue(d.await(() -> d.findText(d.root(), "Downlight") != null, 5000));
            longPressText(d, "Downlight");
            tapInDialog(d, d.app.getString(R.string.btn_more_info));
            // the details page lists what the lamp advertises and what its fixture says
            assertTrue(d.await(() -> d.page("ParameterListPage") != null && d.findText(d.root(), "C0:FF:EE:00:00:01") != null, 5000));
            assertNotNull(d.findText(d.root(), "Veldenia"));
            assertNotNull(d.findText(d.root(), "-50 dBm"));
        }
    }

    /** J32: the "device found" popup adds a new lamp to a new network. */
    @Test
    public void foundLampJoinsNewNetwork() {
        BtLamp lamp = lamps.addLamp(1);
        try (AppDriver d = AppDriver.startAccepted()) {
            addToNewNetwork(d, lamp);
            // the lamp joined the new network (its uuid) and the network's lamp grid shows it
            app.core.model.Unit network = veldenia.ambi.ui.Casa.instance.domain.currentNetwork;
            assertEquals("My network", ((android.widget.TextView) d.view(R.id.actionBarTitle)).getText().toString());
            // The network's uuid ends in the hex of the network id the lamp was paired into.
            assertTrue(network.uuid.endsWith(LampStandIn.hex(lamp.network)));
            assertEquals(1, network.getUnits().size());
        }
    }

    /** J40: a tap on the lamp goes over the authenticated mesh link and reaches the lamp. */
    @Test
    public void levelCommandReachesLamp() {
        BtLamp lamp = lamps.addLamp(1);
        try (AppDriver d = AppDriver.startAccepted()) {
            addToNewNetwork(d, lamp);
            tapCell(d, "Downlight");
            // A tap on the lamp, just paired into the network, must reach it as level 255.
            assertTrue(d.await(() -> lamp.lastLevel() == 255, 5000));
        }
    }

    /** The row of the nearby list that shows this lamp. */
    static View row(View v, BtLamp lamp) {
        // Depth-first search matching rows by the Bluetooth device their cell carries; views that
        // are not rows are descended into.
        app.ui.pages.DeviceCell cell = app.ui.pages.DeviceCell.fromView(v);
        if (cell != null && cell.device != null && lamp.device.equals(cell.device.getBluetoothDevice())) {
            return v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View r = row(((android.view.ViewGroup) v).getChildAt(i), lamp);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** The lamp's row, once the list shows it in its network (the scan, paused by the open links, sees it again). */
    static View pairedRow(AppDriver d, BtLamp lamp) {
        // The row alone is not enough: its device must also have a unit, showing it sits in the
        // network. The long wait covers the scan pausing while links are open.
        assertTrue(d.await(() -> row(d.root(), lamp) != null && app.ui.pages.DeviceCell.fromView(row(d.root(), lamp)).device.getUnit() != null, 15000));
        return row(d.root(), lamp);
    }

    /** The lamps join a new network through the "device found" popup; those the phone isn't linked to are returned. */
    static java.util.List<BtLamp> pairAll(AppDriver d, BtLamp... all) {
        // Only the first lamp goes through the popup; the others must join the same network, so
        // every lamp is paired and the unit count matches.
        addToNewNetwork(d, all[0]);
        app.core.model.Unit network = veldenia.ambi.ui.Casa.instance.domain.currentNetwork;
        java.util.List<BtLamp> far = new java.util.ArrayList<>(java.util.List.of(all));
        assertTrue(d.await(() -> far.stream().allMatch(BtLamp::isPaired) && network.getUnits().size() == all.length, 10000));
        // Drops the lamp the gateway link runs on, leaving those reached only over the mesh; with
        // a single lamp the list comes back empty.
        far.removeIf(l -> l.device.equals(network.gatewayLink.runner.device.getBluetoothDevice()));
        return far;
    }

    /** J35: a paired lamp tapped in the nearby list blinks, also the one the phone isn't linked to; the dialog renames it. */
    @Test
    public void identifyAndRenameLamp() {
        BtLamp first = lamps.addLamp(1);
        BtLamp second = lamps.addLamp(1);
        try (AppDriver d = AppDriver.startAccepted()) {
            BtLamp lamp = pairAll(d, first, second).get(0);
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_devices);
            pairedRow(d, lamp).performClick();
            d.idle();
            // the paired lamp blinks while the dialog offering a new name is open
            assertTrue(d.await(() -> lamp.identifyLevel() == 1, 5000));
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((DialogFragment) d.page("StartBlinker")).getDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.scene_name)).setText("Desk");
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            d.idle();
            assertTrue(d.await(() -> lamp.identifyLevel() == 0, 5000));
            assertTrue(d.await(() -> d.findText(d.root(), "Desk") != null, 3000));
        }
    }

    /** J34: the nearby list's administrative unpair takes the lamp out of its network. */
    @Test
    public void adminUnpairFromNearbyList() {
        BtLamp linked = lamps.addLamp(1);
        java.util.List<BtLamp> all = java.util.List.of(linked, lamps.addLamp(1), lamps.addLamp(1));
        try (AppDriver d = AppDriver.startAccepted()) {
            // Three lamps give two that the phone reaches only over the mesh; the linked lamp is
            // kept for the out-of-range case.
            java.util.List<BtLamp> far = pairAll(d, all.toArray(new BtLamp[0]));
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_devices);
            // the lamps the phone isn't linked to unpair over their own links
            for (BtLamp lamp : far) {
                unpair(d, lamp);
                assertTrue(d.await(() -> !lamp.isPaired(), 10000));
                // the progress closes without the failure notice
                assertTrue(d.await(() -> d.page("AdminUnpairDo") == null, 5000));
                // No toast means the unpair of that lamp ended without the failure notice.
                assertNull(ShadowToast.getLatestToast());
            }
            // out of range, the unpair gives up after its 15 s: the progress closes with the not-nearby notice
            linked.setInRange(false);
            unpair(d, linked);
            // The progress page is open right after the unpair is confirmed.
            assertNotNull(d.page("AdminUnpairDo"));
            // Moves the looper clock past the unpair's 15 s give-up.
            d.idleFor(15000);
            assertTrue(d.await(() -> d.page("AdminUnpairDo") == null, 5000));
            assertEquals(d.app.getString(R.string.msg_unpairFailedNotNearby), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The nearby list's unpair of the lamp. */
    static void unpair(AppDriver d, BtLamp lamp) {
        pairedRow(d, lamp).performLongClick();
        d.idle();
        tapInDialog(d, d.app.getString(R.string.btn_unpair));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((DialogFragment) d.page("AdminUnpair")).getDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();
    }

    /** J33: the pairing wizard of the setup hub pairs a second lamp with a name and model. */
    @Test
    public void pairingWizardWithAppearance() {
        BtLamp first = lamps.addLamp(1);
        BtLamp second = lamps.addLamp(1);
        // Held out of range so the popup offers only the first lamp; it comes back once the
        // network exists.
        second.setInRange(false);
        try (AppDriver d = AppDriver.startAccepted()) {
            addToNewNetwork(d, first);
            second.setInRange(true);
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_network_setup).tap(R.id.more_network_setup_pairing);
            // the wizard shows the new lamp once the scan, paused by the open link, sees it
            assertTrue(d.await(() -> d.view(R.id.pairing_page_add) != null, 15000));
            d.tap(R.id.pairing_page_appearance);
            assertTrue(d.await(() -> d.findText(d.root(), "Spot") != null, 5000));
            d.tapText("Spot");
            d.type(R.id.pairing_page_name, "Reading");
            d.tap(R.id.pairing_page_add);
            assertTrue(d.await(second::isPaired, 10000));
            app.core.model.Unit network = veldenia.ambi.ui.Casa.instance.domain.currentNetwork;
            // the new unit takes the name and model entered once the scan shows it in the network
            assertTrue(d.await(() -> network.getUnits().size() == 2 && "Reading".equals(network.getUnits().get(1).name()), 15000));
            assertEquals("Spot", network.getUnits().get(1).secondaryType.model);
        }
    }

    /**
     * A firmware file in the legacy format: header (format, CRC, version, device, board, flags, block count), then blocks of
     * address, length, data; the image itself (the first block's data) starts with its version and block count.
     */
    static byte[] firmwareImage(int version, int blocks) {
        // A negative bad selects the legacy format.
        return firmwareImage(version, blocks, -1);
    }

    /**
     * With bad at 0 or above, a file in the block format instead: its blocks carry a header of their own (CRC-32 of the rest
     * of the block, block number, address, the length at byte 14), the CRC of block bad is off by one; a signature ends it.
     */
    static byte[] firmwareImage(int version, int blocks, int bad) {
        boolean legacy = bad < 0;
        // The header is 18 bytes (two ints, five shorts). Each legacy block is 8 + 100 bytes and
        // each block-format block 16 + 100, with 66 trailing bytes left zero. So 3 legacy blocks
        // take 342 bytes, and 4 block-format blocks take 18 + 464 + 66 = 548.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(18 + blocks * (legacy ? 108 : 116) + (legacy ? 0 : 66)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The file CRC at offset 4 starts as 0 and is filled in last, once every other byte is
        // set.
        b.putInt(legacy ? 0xca5a0001 : 0xca5a0002).putInt(0).putShort((short) version).putShort((short) 1).putShort((short) 0).putShort((short) 0)
                .putShort((short) blocks);
        for (int i = 0; i < blocks; i++) {
            int at = b.position();
            if (legacy) {
                b.putInt(0x1000 * i).putInt(100);
            } else {
                // The block CRC is left 0 for now. The int 100 << 16, written little-endian, puts
                // 100 at byte 14 of the block.
                b.putInt(0).putInt(i).putInt(0x1000 * i).putInt(100 << 16);
            }
            for (int k = 0; k < 100; k++) {
                // The first four data bytes of block 0 are version low, version high, blocks low
                // and blocks high: version 0x0c20 gives 0x20 then 0x0c. Every other byte is i + k,
                // cut to a byte.
                b.put((byte) (i == 0 && k < 4 ? (k < 2 ? version : blocks) >> (k % 2 * 8) : i + k));
            }
            if (!legacy) {
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                // Covers the 112 bytes after the CRC field: the rest of the block header and its
                // 100 data bytes.
                crc.update(b.array(), at + 4, 112);
                // Only the block numbered bad gets a CRC one too high; the rest carry their true
                // value.
                b.putInt(at, (int) crc.getValue() + (i == bad ? 1 : 0));
            }
        }
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // The file CRC covers everything from byte 8 on, including the block CRCs written above
        // and the zero tail, so it must be computed after them.
        crc.update(b.array(), 8, b.capacity() - 8);
        b.putInt(4, (int) crc.getValue());
        return b.array();
    }

    /** J36: the nearby list's firmware update sends the server's image to the lamp. */
    @Test
    public void firmwareUpdateOfOneLamp() {
        BtLamp lamp = lamps.addLamp(1);
        // first the server has an older image whose block 2 fails its CRC (so each try fetches it again)
        CloudServer.putFirmware(null, 0, 0x0c20, firmwareImage(0x0c1f, 4, 2));
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.devices);
            assertTrue(d.await(() -> d.findText(d.root(), "Downlight") != null, 5000));
            longPressText(d, "Downlight");
            tapInDialog(d, d.app.getString(R.string.btn_updateFirmware));
            // the lamp refuses the bad block, on the retry as well, and takes nothing of that image
            for (int i = 0; i < 2; i++) {
                assertTrue(d.await(() -> d.view(R.id.update_start) != null && d.view(R.id.update_start).isEnabled(), 5000));
                d.tap(R.id.update_start);
                assertTrue(d.screen(), d.await(() -> d.findText(d.root(), d.app.getString(R.string.update_stateFailed)) != null, 10000));
            }
            // The lamp keeps its old firmware and holds no blocks from the broken image.
            assertEquals(0x0c10, lamp.firmware);
            assertTrue(lamp.firmwareBlocks().isEmpty());
            // A good 3-block legacy image replaces the broken one on the server under the same
            // version.
            CloudServer.putFirmware(null, 0, 0x0c20, firmwareImage(0x0c20, 3));
            assertTrue(d.await(() -> d.view(R.id.update_start).isEnabled(), 5000));
            d.tap(R.id.update_start);
            // every block of the server's image reaches the lamp; on success the page closes
            assertTrue(d.await(() -> lamp.firmwareBlocks().size() == 3, 10000));
            assertTrue(d.await(() -> d.page("UpdatePage") == null, 5000));
        }
    }

    /** J37: the firmware reminder opens the network upgrade: every lamp of the network gets the image once, then it ends. */
    @Test
    public void networkFirmwareUpgradeFromReminder() {
        BtLamp lamp = lamps.addLamp(1);
        BtLamp other = lamps.addLamp(1);
        CloudServer.putFirmware(null, 0, 0x0c20, firmwareImage(0x0c20, 2));
        try (AppDriver d = AppDriver.startAccepted()) {
            openNewNetwork(d, lamp);
            assertTrue(d.await(other::isPaired, 10000));
            tapInDialog(d, d.app.getString(R.string.btn_updateFirmware));
            assertTrue(d.await(() -> d.view(R.id.upgrade_start) != null, 5000));
            d.tap(R.id.upgrade_start);
            // the page refreshes the profiles, updates the linked lamp, which seeds the other, and closes once both run the image
            assertTrue(d.screen(), d.await(() -> d.page("NetworkUpgradePage") == null, 60000));
            assertEquals(2, lamp.firmwareBlocks().size());
            assertEquals(2, other.firmwareBlocks().size());
        }
    }

    /** J37: the setup hub's upgrade row runs the extended upgrade, which gets every lamp the extended image. */
    @Test
    public void extendedUpgradeFromSetupHub() {
        BtLamp lamp = lamps.addLamp(1);
        BtLamp other = lamps.addLamp(1);
        // Both lamps start on the same firmware before the extended image is offered.
        lamp.firmware = other.firmware = 0x1a00;
        // The extended image is published under the extended-upgrade grade's ordinal.
        CloudServer.putFirmware(null, app.model.FirmwareGrade.FirmwareGradeExtendedUpgrade.ordinal(), 0x9a10, firmwareImage(0x9a10, 2));
        try (AppDriver d = AppDriver.startAccepted()) {
            pairAll(d, lamp, other);
            d.root().findViewById(6021).performClick();
            d.idle();
            d.tap(R.id.more_network_setup).tap(R.id.more_network_setup_upgrade);
            assertTrue(d.await(() -> d.page("ExtendedUpgradePage") != null, 5000));
            d.tap(R.id.actionBarRight);
            // the eligibility check passes for the nRF52 lamps; one takes the extended image and seeds the other, and the
            // page stops waiting once both run it
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), d.app.getString(R.string.networkUpgrade_updateFirmwareReady)) != null, 60000));
            assertEquals(2, lamp.firmwareBlocks().size());
            assertEquals(2, other.firmwareBlocks().size());
            // Continue makes the extended network; its page's Done leaves it ready
            d.tap(R.id.actionBarRight);
            assertTrue(d.await(() -> d.page("NetworkPage") != null, 5000));
            d.tap(R.id.actionBarRight);
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), d.app.getString(R.string.networkUpgrade_networkReady)) != null, 10000));
            // Continue and OK have the lamps leave the old network; the page pairs both into the extended one
            d.tap(R.id.actionBarRight);
            tapInDialog(d, d.app.getString(R.string.btn_ok));
            assertTrue(d.screen(), d.await(() -> d.findText(d.root(), d.app.getString(R.string.networkUpgrade_complete)) != null, 60000));
            app.core.model.Unit extended = ((app.ui.pages.ExtendedUpgradePage) d.page("ExtendedUpgradePage")).extendedNetwork;
            // A lamp's network id in hex must equal the last 12 hex digits of the extended
            // network's uuid with its dashes removed.
            String uuid = extended.uuid.replace("-", "");
            for (BtLamp l : new BtLamp[]{lamp, other}) {
                assertTrue(l.isPaired());
                assertEquals(uuid.substring(uuid.length() - 12), LampStandIn.hex(l.network));
            }
            d.tap(R.id.actionBarRight);
            // Done at the end makes the extended network the current one.
            assertTrue(d.await(() -> veldenia.ambi.ui.Casa.instance.domain.currentNetwork == extended, 5000));
        }
    }
}
