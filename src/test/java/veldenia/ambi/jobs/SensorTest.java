package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import app.ui.pages.UnitView;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.hosts.LampStandIn;
import veldenia.ambi.hosts.NfcTagStandIn;

/**
 * J51-J53: switches, sensors and a lamp's start-up mode in a network the app stored before, whose
 * devices (lamp stand-ins already paired with it) are around the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    static final String UUID = "5e5e00a1b2c3";
    static final String KEY = "00112233445566778899aabbccddeeff";
    static final String MANAGER_KEY = "ffeeddccbbaa99887766554433221100";

    /** Fixture definitions as the app keeps them (filesDir/<id>.device). */
    static final String LAMP = "{\"type\":0,\"firmware\":3088,\"vendor\":\"Veldenia\",\"model\":\"Downlight\","
            + "\"stateLength\":8,\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}";
    static final String SWITCH = "{\"type\":4,\"firmware\":3088,\"vendor\":\"Veldenia\",\"model\":\"Wall switch\","
            + "\"stateLength\":8,\"hasPushButton\":true,\"pushButtonCount\":2,\"hasSmartSwitch\":false}";
    static final String SENSOR = "{\"type\":2,\"firmware\":3088,\"vendor\":\"Veldenia\",\"model\":\"Ceiling sensor\","
            + "\"stateLength\":24,\"hasPresenceSensor\":true,\"hasSmartSwitch\":false,"
            + "\"controls\":[{\"type\":\"presence\",\"length\":8},{\"type\":\"lux\",\"length\":16}]}";
    static final String DAYLIGHT = "{\"type\":2,\"firmware\":3088,\"vendor\":\"Veldenia\",\"model\":\"Window sensor\","
            + "\"stateLength\":16,\"hasSmartSwitch\":false,\"controls\":[{\"type\":\"lux\",\"length\":16}]}";

    final LampStandIn radio = LampStandIn.install(RuntimeEnvironment.getApplication());
    final BtLamp lamp = radio.addLamp(1);
    final JSONArray units = new JSONArray();
    final JSONArray events = new JSONArray();
    /** The network's scenes as it stored them. */
    String scenes = "[{\"sceneID\":1,\"name\":\"Bright\",\"units\":[{\"unit\":1,\"state\":\"8:ff\"}]}]";

    @After
    public void closeRadio() {
        radio.close();
    }

    /** A device of the network: known to the app as a unit and paired with the network. */
    BtLamp add(BtLamp device, int fixture, String name) throws Exception {
        int id = units.length() + 1;
        device.joinNetwork(UUID, id, 3, bytes(KEY));
        units.put(new JSONObject().put("deviceID", id).put("type", fixture).put("name", name).put("position", id)
                .put("address", device.mac.replace(":", "")).put("firmware", device.firmware).put("cpu", 1));
        return device;
    }

    /**
     * The app starts with the network it stored (app.plist lists place 1, place1/config.plist
     * holds it, with its scenes), the user opens it and puts off the firmware reminder.
     */
    AppDriver openNetwork() throws Exception {
        add(lamp, 1, "Ceiling");
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        write(new File(dir, "app.plist"), "{\"places\":[1],\"nextPlaceID\":2,\"unitGridHintShown\":true}");
        write(new File(dir, "1.device"), LAMP);
        write(new File(dir, "10.device"), SWITCH);
        write(new File(dir, "20.device"), SENSOR);
        write(new File(dir, "21.device"), DAYLIGHT);
        JSONObject net = new JSONObject("{\"formatVersion\":1,\"uuid\":\"" + UUID + "\",\"mode\":1,\"grade\":1,"
                + "\"channels\":1559,\"type\":0,\"protocolVersion\":5,\"name\":\"Home\",\"role\":3,\"status\":1,"
                + "\"visitorKey\":\"" + KEY + "\",\"managerKey\":\"" + MANAGER_KEY + "\",\"keyStore\":{\"revision\":1,\"keys\":[]},\"nextSceneID\":2,\"nextUnitID\":" + (units.length() + 1) + ","
                + "\"scenes\":" + scenes + "}");
        net.put("units", units).put("events", events);
        write(new File(dir, "place1/config.plist"), net.toString());
        AppDriver d = AppDriver.startAccepted();
        d.tap(R.id.networks).tapText("Home");
        AlertDialog reminder = dialog(d, "updateNotify", 10000);
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        d.idle();
        return d;
    }

    /** The More tab of the open network. */
    static void more(AppDriver d) {
        d.root().findViewById(6021).performClick();
        d.idle();
    }

    /**
     * The unit as the app saved it in the network's config, once it is as expected (the app saves
     * 3 s after a change).
     */
    static JSONObject saved(AppDriver d, String name, Predicate<JSONObject> expected) {
        JSONObject[] unit = new JSONObject[1];
        d.await(() -> {
            try {
                File f = new File(d.app.getFilesDir(), "place1/config.plist");
                JSONArray list = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("units");
                for (int i = 0; i < list.length(); i++) {
                    if (name.equals(list.getJSONObject(i).optString("name"))) {
                        unit[0] = list.getJSONObject(i);
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return unit[0] != null && expected.test(unit[0]);
        }, 8000);
        assertTrue(name + " saved as " + unit[0], unit[0] != null && expected.test(unit[0]));
        return unit[0];
    }

    static AlertDialog dialog(AppDriver d, String tag, long timeout) {
        d.await(() -> d.page(tag) != null && ((DialogFragment) d.page(tag)).getDialog() != null, timeout);
        DialogFragment f = d.page(tag);
        assertNotNull("no dialog " + tag + "\n" + d.screen(), f);
        return (AlertDialog) f.getDialog();
    }

    /** Taps the item with this text in the action menu shown under this tag. */
    static void tapMenu(AppDriver d, String tag, String text) {
        DialogFragment menu = d.page(tag);
        assertNotNull("no menu " + tag + "\n" + d.screen(), menu);
        View item = d.findText(menu.getDialog().getWindow().getDecorView(), text);
        assertNotNull("no item " + text, item);
        item.performClick();
        d.idle();
    }

    /** Taps the plus button of the level control labelled so. */
    static void plus(AppDriver d, String label) {
        View v = d.findText(d.root(), label);
        while (v.findViewById(R.id.device_control_plus) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(R.id.device_control_plus).performClick();
        d.idle();
    }

    /** A finger put down on the view at x, y and lifted. */
    static void touch(AppDriver d, View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            d.idleFor(50);
        }
        d.idleFor(400);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * J51: a pressed switch is found by the search and its button gets an action; two presence
     * sensors picked together get the presence and then the daylight settings of the first; the
     * add button leads to the NFC set-up.
     */
    @Test
    public void switchesAndSensorsConfigured() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        org.robolectric.Shadows.shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        BtLamp door = add(radio.addSwitch(10, 2), 10, "Door switch");
        add(radio.addSensor(20, 24), 20, "Hall sensor");
        add(radio.addSensor(20, 24), 20, "Office sensor");
        add(radio.addLamp(30), 30, "Tunable");
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "30.device"), LAMP.replace("Downlight", "Spot")
                .replace("}]}", "},{\"type\":\"temperature\",\"length\":8,\"default\":128,\"min\":2700,\"max\":6500}]}"));
        try (AppDriver d = openNetwork()) {
            more(d);
            assertEquals("1", ((TextView) d.view(R.id.more_wallswitches_count)).getText().toString());
            assertEquals("2", ((TextView) d.view(R.id.more_sensors_count)).getText().toString());

            d.tap(R.id.more_wallswitches).tap(R.id.actionBarRight);
            // The user presses the switch once the search has reached it.
            assertTrue(d.await(() -> door.lastPayload(20) != null, 5000));
            door.press(2);
            assertTrue(d.await(() -> d.page("SwitchDetailPage") != null, 5000));
            // A button that sets a lamp's colour temperature is offered the tunable lamp only.
            d.tapText("Button 1").tap(R.id.unit_control_type).tapText("Lamp colour temperature").tapText("Lamp");
            assertFalse(((UnitView) ControlTest.cell(d, "Tunable").getTag()).hidden);
            assertTrue(((UnitView) ControlTest.cell(d, "Ceiling").getTag()).hidden);
            d.tap(R.id.actionBarLeft).tap(R.id.actionBarLeft);
            d.tapText("Button 2").tap(R.id.unit_control_type).tapText("Control network").tap(R.id.actionBarRight);
            assertNotNull(d.findText(d.root(), "Control network"));
            assertEquals(8, saved(d, "Door switch", u -> u.has("pushButton2")).getJSONObject("pushButton2").getInt("type"));
            d.tap(R.id.actionBarLeft).tap(R.id.add_dolphin);
            assertNotNull(d.page("DolphinNfcPage"));
            // a second switch's tag: the list shows it next to the first at once
            SetupTest.serveFixtures();
            d.controller.newIntent(NfcTagStandIn.ptm215b(0x0012abcd, 7, new byte[16], 8).intent());
            assertTrue(d.await(() -> d.page("DolphinNfcPage") == null && SetupTest.unitNamed("PTM215B").isSwitch(), 5000));
            d.idle();
            assertNotNull(d.screen(), d.findText(d.root(), "PTM215B"));
            assertNotNull(d.findText(d.root(), "Door switch"));
            d.tap(R.id.actionBarLeft);

            d.tap(R.id.more_sensors).tap(R.id.actionBarRight).tapText("Hall sensor").tapText("Office sensor");
            d.tap(R.id.actionBarRight);
            tapMenu(d, "Sensor", "Presence sensor");
            d.tap(R.id.unit_control_type).tapText("Presence").tapText("Presence scene");
            d.tapText("Bright").tap(R.id.actionBarRight).tap(R.id.actionBarRight);
            AlertDialog done = dialog(d, "sensorConfigAlert", 1000);
            assertEquals("The settings were applied to 2 sensors.", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
            done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            d.idle();
            d.tap(R.id.actionBarRight);
            tapMenu(d, "Sensor", "Daylight sensor");
            plus(d, "Sensitivity");
            plus(d, "Sensitivity");
            d.tap(R.id.actionBarRight);
            for (String name : new String[]{"Hall sensor", "Office sensor"}) {
                JSONObject sensor = saved(d, name, u -> u.has("presenceSensor") && u.has("daylightSensor"));
                assertEquals(11, sensor.getJSONObject("presenceSensor").getInt("type"));
                assertEquals(1, sensor.getJSONObject("presenceSensor").getJSONArray("scenes").getInt(0));
                assertEquals(7.0, sensor.getJSONObject("daylightSensor").getDouble("sensitivity"), 0.01);
            }
        }
    }

    /**
     * J52: a daylight sensor's sensitivity is tuned and its reading calibrated to a measured
     * value.
     */
    @Test
    public void daylightSensorTunedAndCalibrated() throws Exception {
        BtLamp window = add(radio.addSensor(21, 16), 21, "Window sensor");
        try (AppDriver d = openNetwork()) {
            window.report(new byte[]{(byte) 0x91, 0x01});
            more(d);
            d.tap(R.id.more_sensors).tapText("Window sensor");
            assertTrue(d.await(() -> "400 lux".equals(((TextView) d.view(R.id.daylight_calibrate_value)).getText().toString()), 3000));
            d.tap(R.id.daylight_calibrate);
            AlertDialog calibrate = dialog(d, "enterCalibrationValue", 1000);
            ((EditText) calibrate.findViewById(R.id.scene_name)).setText("520");
            calibrate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            d.idle();
            assertEquals("520 lux", ((TextView) d.view(R.id.daylight_calibrate_value)).getText().toString());
            plus(d, "Sensitivity");
            d.tap(R.id.actionBarRight);
            JSONObject daylight = saved(d, "Window sensor", u -> u.has("daylightSensor")).getJSONObject("daylightSensor");
            assertEquals(120, daylight.getInt("calibration"));
            assertEquals(6.0, daylight.getDouble("sensitivity"), 0.01);
        }
    }

    /**
     * J52: an admin's long press on a nearby sensor in the sensor list unpairs it from the network;
     * one out of range is deleted.
     */
    @Test
    public void sensorUnpairedFromList() throws Exception {
        BtLamp window = add(radio.addSensor(21, 16), 21, "Window sensor");
        units.put(new JSONObject().put("deviceID", 2).put("type", 21).put("name", "Attic sensor").put("position", 2)
                .put("address", "C0FFEE0000AA").put("firmware", 3088).put("cpu", 1));
        try (AppDriver d = openNetwork()) {
            more(d);
            d.tap(R.id.more_sensors);
            DeviceTest.longPressText(d, "Attic sensor");
            tapMenu(d, "Sensor", d.app.getString(R.string.btn_delete));
            assertTrue(d.await(() -> d.findText(d.root(), "Attic sensor") == null && SetupTest.unitNamed("Attic sensor") == null, 5000));
            DeviceTest.longPressText(d, "Window sensor");
            tapMenu(d, "Sensor", d.app.getString(R.string.btn_unpair));
            assertTrue(d.screen(), d.await(() -> !window.isPaired(), 15000));
        }
    }

    /**
     * J53: a lamp's start-up mode, chosen on its unit page from the lamp grid; a lamp that needs
     * an update offers the network upgrade there instead (J37).
     */
    @Test
    public void lampStartupModeChosen() throws Exception {
        BtLamp porch = radio.addLamp(1);
        porch.firmware = 0x0c00;
        add(porch, 1, "Porch");
        try (AppDriver d = openNetwork()) {
            d.tap(R.id.actionBarRight);
            // In edit mode a tap on the lamp's cell opens its page.
            assertTrue(d.await(() -> d.findText(d.root(), "Ceiling") != null, 3000));
            View cell = (View) d.findText(d.root(), "Ceiling").getParent();
            touch(d, cell, cell.getWidth() / 2f, cell.getHeight() / 2f);
            d.tapText("Start-up mode").tapText("Start with the last state");
            assertNull(d.page("StartupStatePage"));
            assertEquals("Ceiling", ((TextView) d.view(R.id.actionBarTitle)).getText().toString());
            saved(d, "Ceiling", u -> u.optInt("startupMode") == 1);
            // A lamp behind the fixture's firmware, in this extended network below protocol 11,
            // offers the network upgrade first.
            d.tap(R.id.actionBarLeft);
            cell = (View) d.findText(d.root(), "Porch").getParent();
            touch(d, cell, cell.getWidth() / 2f, cell.getHeight() / 2f);
            assertNotNull(d.page("NetworkUpgradePage"));
        }
    }
}
