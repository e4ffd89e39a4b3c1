package veldenia.ambi.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import org.json.JSONObject;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.LampStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void foundLampAddedToNewNetwork() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        LampStandIn lamps = LampStandIn.install(RuntimeEnvironment.getApplication());
        BtLamp lamp = lamps.addLamp(1);
        CloudServer.start();
        CloudServer.putPublicKey(LampStandIn.MAKER_KEY_ID, LampStandIn.hex(LampStandIn.makerPublicKey()));
        try {
            CloudServer.putFixture(1, new JSONObject("{\"id\":1,\"type\":0,\"vendor\":\"Veldenia\",\"model\":\"Downlight\",\"stateLength\":8,"
                    + "\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255}]}"), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try (AppDriver d = AppDriver.startAccepted()) {
            boolean shown = d.await(() -> d.page("DeviceFoundPage") != null, 10000);
            System.out.println("SCREEN0 " + shown + "\n" + d.screen());
            d.tap(R.id.found_device_button_view);
            boolean paired = d.await(lamp::isPaired, 15000);
            assertTrue(paired);
            d.await(() -> false, 3000);
            System.out.println("SCREEN1 " + paired + " " + lamp + "\n" + d.screen());
            View cell = (View) d.findText(d.root(), "Downlight").getParent();
            long t = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, cell.getWidth() / 2f, cell.getHeight() / 2f, 0);
                cell.dispatchTouchEvent(e);
                e.recycle();
                d.idleFor(50);
            }
            d.idleFor(500);
            boolean on = d.await(() -> lamp.lastLevel() > 0, 5000);
            for (app.model.Unit u : veldenia.ambi.ui.Casa.instance.domain.currentNetwork.getUnits()) System.out.println("UNIT " + u.name() + " online=" + u.online + " prio=" + u.priority + " level=" + u.getAverageLevel() + " last=" + u.lastOnLevel);
            System.out.println("SCREEN2 " + on + " " + lamp + "\n" + d.screen());
        } finally {
            lamps.close();
        }
    }
}
