package veldenia.ambi.jobs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.LampStandIn;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    static final String UUID = "5e5e00a1b2c3";
    static final String KEY = "00112233445566778899aabbccddeeff";
    static final String MANAGER_KEY = "ffeeddccbbaa99887766554433221100";

    /** Fixture definitions as the app keeps them (filesDir/<id>.device). */
    static final String LAMP = "{\"type\":0,\"firmware\":3088,\"vendor\":\"Veldenia\",\"model\":\"Downlight\",\"stateLength\":8,"
            + "\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}";
    static final String SWITCH = "{\"type\":4,\"firmware\":3088,\"vendor\":\"Veldenia\",\"model\":\"Wall switch\",\"stateLength\":8,"
            + "\"hasPushButton\":true,\"pushButtonCount\":2,\"hasSmartSwitch\":false}";
    static final String SENSOR = "{\"type\":2,\"firmware\":3088,\"vendor\":\"Veldenia\",\"model\":\"Ceiling sensor\",\"stateLength\":24,"
            + "\"hasPresenceSensor\":true,\"hasSmartSwitch\":false,"
            + "\"controls\":[{\"type\":\"presence\",\"length\":8},{\"type\":\"lux\",\"length\":16}]}";

    /**
     * A network the app stored before (app.plist lists place 1, place1/config.plist holds it),
     * with the given units ({deviceID, type, name, address}), and the fixtures of those types.
     */
    static void storeNetwork(JSONArray units) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        write(new File(dir, "app.plist"), "{\"places\":[1],\"nextPlaceID\":2,\"unitGridHintShown\":true}");
        write(new File(dir, "1.device"), LAMP);
        write(new File(dir, "10.device"), SWITCH);
        write(new File(dir, "20.device"), SENSOR);
        JSONObject net = new JSONObject("{\"formatVersion\":1,\"uuid\":\"" + UUID + "\",\"mode\":1,\"grade\":1,\"channels\":1559,"
                + "\"type\":0,\"protocolVersion\":5,\"name\":\"Home\",\"nextUnitID\":" + (units.length() + 1) + ","
                + "\"visitorKey\":\"" + KEY + "\",\"managerKey\":\"" + MANAGER_KEY + "\",\"role\":3,\"status\":1,"
                + "\"keyStore\":{\"revision\":1,\"nextKeyID\":0,\"keys\":[]}}");
        net.put("units", units);
        net.put("scenes", new JSONArray("[{\"sceneID\":1,\"type\":0,\"name\":\"Bright\",\"position\":0,\"icon\":0,"
                + "\"color\":16763904,\"units\":[{\"unit\":1,\"state\":\"8:ff\"}]}]"));
        net.put("nextSceneID", 2);
        write(new File(new File(dir, "place1"), "config.plist"), net.toString());
    }

    static JSONObject unit(int id, int type, String name, BtLamp device) throws Exception {
        return new JSONObject().put("deviceID", id).put("type", type).put("name", name).put("position", id)
                .put("address", device.mac.replace(":", "")).put("firmware", device.firmware).put("cpu", 1);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Taps the item with this text in the dialog shown under this tag. */
    static void tapMenu(AppDriver d, String tag, String text) {
        androidx.fragment.app.DialogFragment menu = d.page(tag);
        org.junit.Assert.assertNotNull("no menu " + tag, menu);
        android.view.View item = d.findText(menu.getDialog().getWindow().getDecorView(), text);
        org.junit.Assert.assertNotNull("no item " + text, item);
        item.performClick();
        d.idle();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LampStandIn radio = LampStandIn.install(RuntimeEnvironment.getApplication());
        BtLamp lamp = radio.addLamp(1);
        BtLamp sw = radio.addSwitch(10, 2);
        BtLamp s1 = radio.addSensor(20, 24);
        BtLamp s2 = radio.addSensor(20, 24);
        JSONArray units = new JSONArray().put(unit(1, 1, "Ceiling", lamp)).put(unit(2, 10, "Door switch", sw))
                .put(unit(3, 20, "Hall sensor", s1)).put(unit(4, 20, "Office sensor", s2));
        lamp.joinNetwork(UUID, 1, 3, bytes(KEY));
        sw.joinNetwork(UUID, 2, 3, bytes(KEY));
        s1.joinNetwork(UUID, 3, 3, bytes(KEY));
        s2.joinNetwork(UUID, 4, 3, bytes(KEY));
        storeNetwork(units);
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.networks);
            d.tapText("Home");
            d.await(() -> false, 4000);
            app.core.model.Unit n = veldenia.ambi.ui.Casa.instance.domain.currentNetwork;
            System.out.println("NET " + n + " runner=" + (n == null ? null : n.gatewayLink.runner));
            System.out.println("SCREEN1\n" + d.screen());
            d.root().findViewById(6021).performClick(); d.idle();
            System.out.println("SCREEN2\n" + d.screen());
            d.tap(R.id.more_sensors);
            System.out.println("SCREEN3\n" + d.screen());
            d.tap(R.id.actionBarRight);
            d.tapText("Hall sensor");
            d.tapText("Office sensor");
            System.out.println("SCREEN4\n" + d.screen());
            d.tap(R.id.actionBarRight);
            System.out.println("SCREEN5\n" + d.screen());
            app.ui.pages.SensorListPage lp = d.page("SensorListPage");
            System.out.println("MENU " + d.page("Sensor") + " lp=" + lp + " sel=" + (lp == null ? null : lp.selectedSensors + " cfg=" + lp.configuringMode + " max=" + lp.maxSelection));
            veldenia.ambi.pages.UI ui = veldenia.ambi.ui.Casa.instance.mainUi;
            System.out.println("OPEN dimmer=" + ui.activeDimmerView + " help=" + ui.helpDialog + " menu=" + app.ui.pages.ActionMenuDialog.dialogShowing + " alert=" + app.util.UiUtils.alertShowing + " web=" + ui.webView + " frags=" + veldenia.ambi.ui.Casa.instance.getSupportFragmentManager().getFragments());
            tapMenu(d, "Sensor", "Presence sensor");
            System.out.println("SCREEN6\n" + d.screen());
            d.tap(R.id.unit_control_type);
            d.tapText("Presence");
            System.out.println("SCREEN7\n" + d.screen());
            d.tapText("Presence scene");
            System.out.println("SCREEN8\n" + d.screen());
            File conf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "place1/config.plist");
            System.out.println("CONF " + new String(Files.readAllBytes(conf.toPath())));
        } finally {
            radio.close();
        }
    }
}
