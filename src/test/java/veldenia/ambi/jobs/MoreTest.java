/*
 * Robolectric tests for the Photos and More tabs of an open network. The photo test uses the demo
 * network and reads lamp levels straight from the current network's model through level.
 * holdAndDrag builds a raw touch sequence to long-press and move a lamp on a photo. The More test
 * has SensorTest build a network with switches, sensors and an event before opening it, then
 * checks the counts and opens and closes every row.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.model.FixtureRef;
import app.ui.pages.PhotoCell;
import app.ui.pages.PhotoPage;
import app.ui.pages.PhotoView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/** J54 and J55: the Photos and More tabs of an open network. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * Returns null when the view is absent, so a missing count shows up as a mismatch against
     * null.
     */
    static String text(AppDriver d, int id) {
        TextView v = d.view(id);
        return v != null ? v.getText().toString() : null;
    }

    /**
     * Reads the first unit with that name from the model, not the screen, and fails if the current
     * network has no such unit.
     */
    static float level(String name) {
        for (app.model.Unit u : Casa.instance.domain.currentNetwork.getUnits()) {
            if (name.equals(u.name())) {
                return u.getAverageLevel();
            }
        }
        throw new AssertionError("no lamp " + name);
    }

    /** Holds a finger at this point of the view until its long press, then drags it dx to the right. */
    static void holdAndDrag(AppDriver d, View v, float x, float y, float dx) {
        // The down time t is shared by every event so the view treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        // Twelve events: DOWN at i=0, MOVE for 1 to 10, UP at 11. x advances by dx·min(i,10)/10,
        // so with dx 60 each move adds 6 px and UP lands at the full offset.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x + dx * Math.min(i, 10) / 10, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            // Holding 1000 ms after DOWN lets the long press fire before the first move; later
            // steps wait 20 ms each.
            d.idleFor(i == 0 ? 1000 : 20);
        }
        // The extra wait lets work that follows the release finish before the caller checks the
        // result.
        d.idleFor(400);
    }

    /**
     * J54: the demo's room photos show their lamps; a lamp on a photo switches with a tap; the
     * photo opened big shows its scenes, and a scene recalled there sets the lamps; in its edit
     * mode a lamp is moved.
     */
    @Test
    public void roomPhotosWithLampsAndScenes() throws Exception {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.demo);
            d.root().findViewById(6011).performClick();
            d.idle();
            assertNotNull(d.findText(d.root(), "Kitchen"));
            assertNotNull(d.findText(d.root(), "Hallway"));
            // The demo's Ceiling lamp starts at full level, and a tap on its label switches it
            // off.
            assertEquals(1f, level("Ceiling"), 0.01f);
            d.tapText("Ceiling");
            assertEquals(0f, level("Ceiling"), 0.01f);

            // A tap on the photo away from its lamps opens it big.
            View photo = (View) d.findText(d.root(), "Living room").getParent();
            // Touching 5 px in from the bottom-left corner keeps clear of the lamps, so the touch
            // opens the photo instead of switching a lamp.
            SensorTest.touch(d, photo, 5, photo.getHeight() - 5);
            assertNotNull(d.page("BigPhoto"));
            assertEquals("Living room", text(d, R.id.actionBarTitle));
            assertNotNull(d.findText(d.root(), "Relax"));
            d.tapText("Bright");
            assertEquals(1f, level("Ceiling"), 0.01f);

            // In edit mode a lamp held and dragged moves on the photo; its new place is saved,
            // and a tap there switches it.
            ControlTest.tapTag(d, "edit");
            ControlTest.closeHelp(d);
            PhotoView big = ((PhotoPage) d.page("BigPhoto")).photoView;
            View lamp = d.findText(big.root, "Ceiling");
            // The frame is in fractions of the image width, so a 60 px drag on a 600 px wide image
            // should add 0.1 to left.
            FixtureRef ref = ((PhotoCell) lamp.getTag()).ref;
            float left = ref.frame.left;
            holdAndDrag(d, big.root, lamp.getX() + lamp.getWidth() / 2f, lamp.getY() + lamp.getHeight() / 2f, 60);
            assertEquals(left + 60f / big.imageView.getWidth(), ref.frame.left, 0.01f);
            ControlTest.tapTag(d, "done");
            // The first control of the first exported photo is taken to be Ceiling, and its saved
            // x must equal the new frame left.
            JSONObject saved = Casa.instance.domain.currentNetwork.exportPublic(false).getJSONArray("photos").getJSONObject(0);
            assertEquals(ref.frame.left, saved.getJSONArray("controls").getJSONObject(0).getDouble("x"), 0.001);
            // The lamp view's position is read after the move, so this touch lands on the lamp's
            // new place and switches it off from Bright's full level.
            SensorTest.touch(d, big.root, lamp.getX() + lamp.getWidth() / 2f, lamp.getY() + lamp.getHeight() / 2f);
            assertEquals(0f, level("Ceiling"), 0.01f);
            d.tap(R.id.actionBarLeft);
            assertNull(d.page("BigPhoto"));
            assertNotNull(d.findText(d.root(), "Kitchen"));
        }
    }

    /**
     * J55: the More tab counts the network's schedule events, switches, sensors and networks, and
     * each row opens its page.
     */
    @Test
    public void moreHubCountsAndRows() throws Exception {
        // SensorTest supplies the radio and event list, which are filled before the network opens
        // so the counts include them.
        SensorTest net = new SensorTest();
        try {
            net.add(net.radio.addSwitch(10, 2), 10, "Door switch");
            net.add(net.radio.addSensor(20, 24), 20, "Hall sensor");
            net.add(net.radio.addSensor(21, 16), 21, "Window sensor");
            net.events.put(new JSONObject("{\"id\":1,\"type\":0,\"scenes\":[1],"
                    + "\"startTime\":{\"dateType\":0,\"weekdays\":127,\"timeType\":0,\"hour\":7}}"));
            try (AppDriver d = net.openNetwork()) {
                SensorTest.more(d);
                // One event, one switch, two sensors and one network were set up, matching each
                // count shown.
                assertEquals("1", text(d, R.id.more_schedules_count));
                assertEquals("1", text(d, R.id.more_wallswitches_count));
                assertEquals("2", text(d, R.id.more_sensors_count));
                assertEquals("1", text(d, R.id.more_networks_count));
                // rows and pages are parallel: the row at index i must open the page at index i.
                int[] rows = {R.id.more_schedules, R.id.more_wallswitches, R.id.more_sensors, R.id.more_gateways,
                        R.id.more_network_setup, R.id.more_devices, R.id.more_networks, R.id.more_app_settings};
                String[] pages = {"SchedulePage", "SwitchListPage", "SensorListPage", "GatewayListPage",
                        "NetworkSetupPage", "NearbyDevicesPage", "NetworkListPage", "SettingsPage"};
                for (int i = 0; i < rows.length; i++) {
                    d.tap(rows[i]);
                    assertNotNull(pages[i] + "\n" + d.screen(), d.page(pages[i]));
                    // Going back after each row returns to the More tab for the next tap, and
                    // assertNull confirms the page closed.
                    d.tap(R.id.actionBarLeft);
                    assertNull(pages[i], d.page(pages[i]));
                }
                d.tap(R.id.more_about);
                // The result of await is not checked itself; the assertNotNull after it fails if
                // the page never opened.
                d.await(() -> d.page("AboutPage") != null, 3000);
                assertNotNull(d.page("AboutPage"));
            }
        } finally {
            // The radio is closed even if opening the network or an assertion fails.
            net.closeRadio();
        }
    }
}
