package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.model.ButtonController;
import app.model.Cell;
import app.model.CellType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.LampStandIn;
import veldenia.ambi.pages.DimmerView;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import veldenia.ambi.ui.Casa;

/** J42-J44: the main page of a network, its lamp grid and the controls of a lamp. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /** Opens the demo network from the home tiles and closes the first-visit help overlay. */
    static AppDriver openDemo() {
        AppDriver d = AppDriver.startAccepted();
        d.tap(R.id.demo);
        d.idleFor(500);
        closeHelp(d);
        return d;
    }

    /** Taps the help overlay a page shows on a first visit, which closes it. */
    static void closeHelp(AppDriver d) {
        if (Casa.instance.mainUi.helpDialog != null) {
            Casa.instance.mainUi.helpDialog.scrollView.performClick();
            d.idleFor(300);
        }
    }

    static app.model.Unit unit(String name) {
        for (app.model.Unit u : Casa.instance.domain.currentNetwork.getUnits()) {
            if (name.equals(u.name())) {
                return u;
            }
        }
        throw new AssertionError(name);
    }

    /** The windows on the screen: the activity's, then the dialogs shown over it. */
    static List<View> windows(AppDriver d) {
        List<View> list = new ArrayList<>();
        list.add(d.root());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                list.add(dialog.getWindow().getDecorView());
            }
        }
        return list;
    }

    /** The shown view with this id in the topmost window that has one. */
    static <T extends View> T find(AppDriver d, int id) {
        List<View> w = windows(d);
        for (int i = w.size() - 1; i >= 0; i--) {
            T v = shown(w.get(i), id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static <T extends View> T shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            @SuppressWarnings("unchecked") T t = (T) v;
            return t;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = shown(((ViewGroup) v).getChildAt(i), id);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static View findText(AppDriver d, String text) {
        List<View> w = windows(d);
        for (int i = w.size() - 1; i >= 0; i--) {
            View v = d.findText(w.get(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The lamp cell showing this label (the view that takes its touches). */
    static View cell(AppDriver d, String label) {
        View v = findText(d, label);
        assertNotNull(label + "\n" + d.screen(), v);
        return (View) v.getParent();
    }

    static void touch(AppDriver d, View v, long down, int action, float dx, float dy) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, v.getWidth() / 2f + dx, v.getHeight() / 2f + dy, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        d.idle();
    }

    static void tapCell(AppDriver d, View c) {
        long t = SystemClock.uptimeMillis();
        touch(d, c, t, MotionEvent.ACTION_DOWN, 0, 0);
        d.idleFor(50);
        touch(d, c, t, MotionEvent.ACTION_UP, 0, 0);
        d.idleFor(400);
    }

    /** Lets this much time pass, on the clock and for the app's own threads. */
    static void pause(AppDriver d, long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        d.idleFor(millis);
    }

    /**
     * Swipes over a cell. Each move waits, as the app does, for the dimmer the swipe opens to
     * have its dialog's view and the handler it gets from a thread of its own; the finger lifts
     * once that thread has pushed the levels of the moves.
     */
    static void swipe(AppDriver d, View c, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        touch(d, c, t, MotionEvent.ACTION_DOWN, 0, 0);
        for (int i = 1; i <= 10; i++) {
            d.idleFor(20);
            touch(d, c, t, MotionEvent.ACTION_MOVE, dx * i / 10, dy * i / 10);
            DimmerView dimmer = Casa.instance.mainUi.activeDimmerView;
            assertTrue(dimmer == null || d.await(() -> dimmer.handler != null && dimmer.dialogView != null, 5000));
        }
        DimmerView dimmer = Casa.instance.mainUi.activeDimmerView;
        assertNotNull(dimmer);
        AtomicBoolean pushed = new AtomicBoolean();
        dimmer.handler.post(() -> pushed.set(true));
        assertTrue(d.await(pushed::get, 5000));
        touch(d, c, t, MotionEvent.ACTION_UP, dx, dy);
        d.idleFor(400);
    }

    static void longPress(AppDriver d, View c) {
        long t = SystemClock.uptimeMillis();
        touch(d, c, t, MotionEvent.ACTION_DOWN, 0, 0);
        d.idleFor(1000);
        touch(d, c, t, MotionEvent.ACTION_UP, 0, 0);
        d.idleFor(400);
    }

    /** Taps the shown view carrying this tag (the action bar's buttons are told apart by tags). */
    static void tapTag(AppDriver d, String tag) {
        View v = d.root().findViewWithTag(tag);
        assertNotNull(tag + "\n" + d.screen(), v);
        v.performClick();
        settle(d);
    }

    /**
     * Waits for the grid a refresh has hidden: it is shown again from the network's handler
     * thread.
     */
    static void settle(AppDriver d) {
        d.idleFor(300);
        assertTrue(d.await(() -> {
            View grid = d.root().findViewById(R.id.unit_grid);
            return grid == null || grid.getVisibility() == View.VISIBLE;
        }, 3000));
    }

    /** Presses back on the dialog holding this view (the controls close that way). */
    static void back(AppDriver d, View inDialog) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow().getDecorView() == inDialog.getRootView()) {
                dialog.onBackPressed();
                d.idleFor(300);
                return;
            }
        }
        throw new AssertionError("no dialog holds " + inDialog);
    }

    /** Confirms the alert dialog on top. */
    static void confirm(AppDriver d) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(d);
    }

    static Cell group(app.core.model.Unit network) {
        for (Cell c : network.cellRoot.getChildren()) {
            if (c.type == CellType.CellTypeGroup) {
                return c;
            }
        }
        return null;
    }

    static String title(AppDriver d) {
        return ((TextView) d.view(R.id.actionBarTitle)).getText().toString();
    }

    /** J42: the demo tile opens the demo network; its tabs show lamps, photos, scenes and more. */
    @Test
    public void mainPageTabs() {
        try (AppDriver d = openDemo()) {
            assertEquals("Demo", title(d));
            assertNotNull(d.findText(d.root(), "Ceiling"));
            assertNotNull(d.findText(d.root(), "Kitchen"));
            d.tap(6011);
            assertNotNull(d.page("GalleryPage"));
            assertNotNull(d.findText(d.root(), "Living room"));
            // Adding a photo on a phone with a camera, whose use the user refuses: "Use camera" then
            // starts nothing, "Use gallery" still opens the picker.
            shadowOf(d.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            shadowOf(d.app).denyPermissions(Manifest.permission.CAMERA);
            // What the app started before (the Bluetooth request) is put aside.
            while (shadowOf(d.casa).getNextStartedActivityForResult() != null) {
            }
            tapTag(d, "edit");
            tapTag(d, "add");
            NetworkTest.tapIn(d, "addPhoto", d.app.getString(R.string.gallery_useCamera));
            assertEquals(Manifest.permission.CAMERA, shadowOf(d.casa).getLastRequestedPermission().requestedPermissions[0]);
            d.casa.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(shadowOf(d.casa).getNextStartedActivityForResult());
            tapTag(d, "add");
            NetworkTest.tapIn(d, "addPhoto", d.app.getString(R.string.gallery_useGallery));
            d.casa.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(d.casa).getNextStartedActivityForResult().intent.getAction());
            // Once the camera is allowed, "Use camera" takes a picture without asking again.
            shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);
            tapTag(d, "add");
            NetworkTest.tapIn(d, "addPhoto", d.app.getString(R.string.gallery_useCamera));
            ShadowActivity.IntentForResult capture = shadowOf(d.casa).getNextStartedActivityForResult();
            assertNotNull(capture);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            d.tap(6020);
            assertNotNull(d.findText(d.root(), "Relax"));
            d.tap(6021);
            assertNotNull(d.view(R.id.more_schedules));
            d.tap(6010);
            assertNotNull(d.findText(d.root(), "Reading lamp"));
        }
    }

    /**
     * J43: on the lamp grid a tap switches a lamp, a swipe dims it, holding it shows its
     * controls; lamps are grouped and ungrouped; in edit mode a tap opens the lamp's settings.
     */
    @Test
    public void lampGrid() {
        try (AppDriver d = openDemo()) {
            app.core.model.Unit network = Casa.instance.domain.currentNetwork;
            app.model.Unit hall = unit("Hallway");
            assertEquals(1f, hall.getAverageLevel(), 0.01f);
            tapCell(d, cell(d, "Hallway"));
            assertEquals(0f, hall.getAverageLevel(), 0.01f);
            swipe(d, cell(d, "Hallway"), 60, 0);
            assertTrue(d.await(() -> hall.getAverageLevel() > 0.1f, 3000));
            float dimmed = hall.getAverageLevel();
            swipe(d, cell(d, "Hallway"), -30, 0);
            assertTrue(d.await(() -> hall.getAverageLevel() < dimmed - 0.05f, 3000));
            longPress(d, cell(d, "Hallway"));
            back(d, find(d, R.id.control_controls));

            tapTag(d, "group");
            tapCell(d, cell(d, "Ceiling"));
            tapCell(d, cell(d, "Reading lamp"));
            tapTag(d, "done");
            confirm(d);
            Cell group = group(network);
            assertNotNull(group);
            assertEquals(2, group.getChildren().size());
            assertNotNull(findText(d, "New group"));
            // a switch input acting on the group loses it when the group goes
            ButtonController buttons = new ButtonController(Casa.instance, hall);
            buttons.findSwitch(0, true).group = group;
            hall.switchConfig = buttons;
            // In group building the group's delete button ungroups it.
            tapTag(d, "group");
            find(d, R.id.group_delete).performClick();
            settle(d);
            tapTag(d, "cancel");
            assertNull(group(network));
            assertNull(buttons.findSwitch(0, false).group);
            assertNotNull(findText(d, "Ceiling"));

            tapTag(d, "edit");
            tapCell(d, cell(d, "Kitchen"));
            assertNotNull(d.page("UnitPage"));
            assertEquals("Kitchen", title(d));
        }
    }

    /** The row of the controls panel whose label is this. */
    static View row(AppDriver d, String label) {
        View v = findText(d, label);
        assertNotNull(label, v);
        return (View) v.getParent();
    }

    static void tapIn(AppDriver d, View row, int id) {
        View v = shown(row, id);
        assertNotNull(v);
        v.performClick();
        d.idleFor(300);
    }

    /** Drags along the bar from one point to another, as fractions of its width. */
    static void slide(AppDriver d, View bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        for (int i = 0; i <= 10; i++) {
            float x = bar.getWidth() * (from + (to - from) * i / 10);
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
            d.idleFor(20);
        }
        MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0);
        bar.dispatchTouchEvent(e);
        e.recycle();
        d.idleFor(300);
    }

    /**
     * J44: the controls of a paired tunable lamp (the lamp stand-in) dim it with the plus
     * button and the slider, and change its colour temperature; closing them with back. A group
     * made there is no conflict (J43): Group and Edit open at once afterwards.
     */
    @Test
    public void controls() throws Exception {
        LampStandIn lamps = LampStandIn.install(RuntimeEnvironment.getApplication());
        try {
            DeviceTest.serveFixtures();
            CloudServer.putFixture(1, new JSONObject("{\"id\":1,\"type\":0,\"vendor\":\"Veldenia\",\"model\":\"Downlight\",\"stateLength\":16,"
                    + "\"controls\":[{\"type\":\"dimmer\",\"length\":8,\"default\":255},"
                    + "{\"type\":\"temperature\",\"length\":8,\"default\":128,\"min\":2700,\"max\":6500}]}"), null);
            BtLamp lamp = lamps.addLamp(1);
            lamp.stateBits = 16;
            lamp.state = new byte[2];
            lamp.temperatureOffset = 8;
            try (AppDriver d = AppDriver.startAccepted()) {
                DeviceTest.addToNewNetwork(d, lamp);
                longPress(d, cell(d, "Downlight"));
                int level = lamp.lastLevel();
                tapIn(d, row(d, "Brightness"), R.id.device_control_plus);
                assertTrue(d.await(() -> lamp.lastLevel() == level + 1, 5000));
                slide(d, shown(row(d, "Brightness"), R.id.device_control_level), 0.1f, 0.6f);
                assertTrue(d.await(() -> lamp.lastLevel() > 100 && lamp.lastLevel() < 200, 5000));
                int temperature = lamp.state()[1] & 0xff;
                tapIn(d, row(d, "Colour temperature"), R.id.device_control_plus);
                assertTrue(d.await(() -> (lamp.state()[1] & 0xff) > temperature, 5000));
                back(d, find(d, R.id.control_controls));
                assertNull(find(d, R.id.control_controls));

                // a group made on this phone is no conflict: once the lamp has told its state
                // again, Group and Edit open at once
                tapTag(d, "group");
                tapCell(d, cell(d, "Downlight"));
                tapTag(d, "done");
                confirm(d);
                assertNotNull(group(Casa.instance.domain.currentNetwork));
                lamp.report(new byte[]{(byte) 0x80, lamp.state()[1]});
                assertTrue(d.await(() -> Math.abs(unit("Downlight").getAverageLevel() - 0x80 / 255f) < 0.01f, 5000));
                d.idleFor(300);
                tapTag(d, "group");
                assertNull(d.page("ConflictAlertOne"));
                tapTag(d, "cancel");
                tapTag(d, "edit");
                assertNull(d.page("ConflictAlertOne"));
                tapTag(d, "done");
            }
        } finally {
            lamps.close();
        }
    }
}
