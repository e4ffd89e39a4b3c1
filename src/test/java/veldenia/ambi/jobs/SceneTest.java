/*
 * Drives the app under Robolectric through scenes and schedules: recalling and dimming scenes from
 * their grid, moving and deleting them, the scene editor with animations and conditional scenes,
 * circadian profiles, daylight behaviour and scheduled events. Each test starts an AppDriver in
 * try-with-resources, mostly on the demo network, and moves through pages with ControlTest's
 * helpers. Pages and dialogs appear asynchronously, so each step is followed by idleFor, settle or
 * await, and closeHelp clears a first-visit overlay that would otherwise cover the views. Results
 * are checked on the model objects reached through Casa.instance, or in the JSON that savedScene
 * and savedEvents build fresh from exportPublic(false) on every call, so each check sees the
 * latest saved state.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veldenia.ambi.jobs.ControlTest.cell;
import static veldenia.ambi.jobs.ControlTest.closeHelp;
import static veldenia.ambi.jobs.ControlTest.confirm;
import static veldenia.ambi.jobs.ControlTest.findText;
import static veldenia.ambi.jobs.ControlTest.openDemo;
import static veldenia.ambi.jobs.ControlTest.pause;
import static veldenia.ambi.jobs.ControlTest.settle;
import static veldenia.ambi.jobs.ControlTest.shown;
import static veldenia.ambi.jobs.ControlTest.swipe;
import static veldenia.ambi.jobs.ControlTest.tapCell;
import static veldenia.ambi.jobs.ControlTest.tapTag;
import static veldenia.ambi.jobs.ControlTest.unit;

import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import app.model.CircadianProfile;
import app.model.ColorPoint;
import com.jjoe64.graphview.GraphView;
import app.model.Scene;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.hosts.BtLamp;
import veldenia.ambi.ui.Casa;

/** J46-J50: scenes, their editor, circadian and daylight behaviour, schedules. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Linear scan of the current network's scenes by shown name, casting each element to Scene;
     * returns null when none matches, which the tests use to confirm a deletion or a rename, and
     * the first match wins if names repeat.
     */
    static Scene scene(String name) {
        for (Object o : Casa.instance.domain.currentNetwork.getScenes()) {
            Scene s = (Scene) o;
            if (name.equals(s.name())) {
                return s;
            }
        }
        return null;
    }

    /** A drag event over the middle of a cell of the grid, as the platform delivers it. */
    static DragEvent drag(int action, View over, Object state, boolean result) {
        // The point is the cell's centre in the grid's coordinate space, because the event is
        // dispatched to the grid rather than to the cell: a cell at left 200 with width 100 gives
        // x = 250.
        float x = over.getLeft() + over.getWidth() / 2f, y = over.getTop() + over.getHeight() / 2f;
        // The dragged scene travels as the local state, as in a real drag; the result flag is set
        // to true only on the closing ACTION_DRAG_ENDED in these tests.
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(state).setResult(result).build();
    }

    /**
     * J46: a tap recalls a scene, a swipe dims it; in edit mode a scene is dragged to another
     * place, deleted, and a new one is added through the scene editor.
     */
    @Test
    public void sceneGrid() {
        try (AppDriver d = openDemo()) {
            d.tap(6020);
            d.idleFor(300);
            closeHelp(d);
            // Tapping Relax recalls it: Hallway goes to 0x20 of 255, about 0.125, and Kitchen goes
            // off, each within 0.001.
            tapCell(d, cell(d, "Relax"));
            assertEquals(0x20 / 255f, unit("Hallway").getAverageLevel(), 0.001f);
            assertEquals(0f, unit("Kitchen").getAverageLevel(), 0.001f);
            assertTrue(scene("Relax").isEnabled());
            // Lets the recall settle, both on the clock and on the app's own threads, before the
            // swipe begins.
            pause(d, 500);
            // A 30-pixel swipe to the left dims the scene, so Hallway must end strictly between
            // off and the recalled level.
            swipe(d, cell(d, "Relax"), -30, 0);
            float hall = unit("Hallway").getAverageLevel();
            assertTrue(hall > 0f && hall < 0x20 / 255f);

            tapTag(d, "edit");
            Scene off = scene("Off");
            View grid = d.view(R.id.unit_grid);
            View offCell = cell(d, "Off");
            View brightCell = cell(d, "Bright");
            // The four events replay one drag of "Off" onto "Bright": it starts at Off's cell,
            // moves to and drops over Bright, then ends with result true; Off should then hold
            // position 0 and Bright a later one.
            grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, offCell, off, false));
            grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, brightCell, off, false));
            grid.dispatchDragEvent(drag(DragEvent.ACTION_DROP, brightCell, off, false));
            grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, brightCell, off, true));
            settle(d);
            assertEquals(0, off.getPosition());
            assertTrue(scene("Bright").getPosition() > 0);

            // Each cell carries its own delete button in edit mode; idle lets the confirmation
            // dialog appear before confirm presses its positive button.
            shown(cell(d, "Off"), R.id.unit_delete).performClick();
            d.idle();
            confirm(d);
            assertNull(scene("Off"));
            // The model drops the scene at once, but the label only goes when the grid refreshes,
            // hence the wait.
            assertTrue(d.await(() -> findText(d, "Off") == null, 3000));

            tapTag(d, "add");
            d.idleFor(300);
            // The new-scene dialog is the latest dialog, and its decor view is searched for the
            // name field and for the type row.
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) shown(dialog, R.id.scene_name)).setText("Party");
            d.findText(dialog, "Scene").performClick();
            d.idleFor(500);
            assertNotNull(d.page("ScenePage"));
            tapTag(d, "done");
            assertNotNull(scene("Party"));
            // As with the deletion, the grid shows the new label only after its refresh.
            assertTrue(d.await(() -> findText(d, "Party") != null, 3000));
        }
    }

    /**
     * J46 on paired lamps (the stand-ins): the lamps keep the scenes saved in the editor; a recall
     * sets each lamp to its level in the scene, which then shows as on.
     */
    @Test
    public void sceneRecallOnLamps() throws Exception {
        SensorTest net = new SensorTest();
        try {
            // Desk joins the fixture's own lamp (net.lamp), so a scene can set two lamps to
            // different levels.
            BtLamp desk = net.add(net.radio.addLamp(1), 1, "Desk");
            // Two scenes over units 1 and 2; the state strings pair with the levels the recalls
            // below expect: Evening 0xc0 for Desk and 0x40 for net.lamp, Night 0x30 and 0x10.
            net.scenes = "[{\"sceneID\":1,\"name\":\"Evening\",\"units\":[{\"unit\":1,\"state\":\"8:c0\"},{\"unit\":2,\"state\":\"8:40\"}]},"
                    + "{\"sceneID\":2,\"name\":\"Night\",\"units\":[{\"unit\":1,\"state\":\"8:30\"},{\"unit\":2,\"state\":\"8:10\"}]}]";
            try (AppDriver d = net.openNetwork()) {
                d.tap(6020);
                d.idleFor(300);
                closeHelp(d);
                tapTag(d, "edit");
                // Each scene is opened in the editor and saved with done, which is how the lamps
                // come to keep it before any recall is tried.
                for (String name : new String[]{"Evening", "Night"}) {
                    tapCell(d, cell(d, name));
                    d.idleFor(500);
                    closeHelp(d);
                    tapTag(d, "done");
                    d.idleFor(500);
                }
                tapTag(d, "done");
                tapCell(d, cell(d, "Evening"));
                assertTrue(d.await(() -> desk.lastLevel() == 0xc0 && net.lamp.lastLevel() == 0x40 && scene("Evening").isEnabled(), 5000));
                tapCell(d, cell(d, "Night"));
                // Recalling Night also turns Evening off in the display: just one of the two
                // recalled scenes shows as on.
                assertTrue(d.await(() -> desk.lastLevel() == 0x30 && net.lamp.lastLevel() == 0x10 && scene("Night").isEnabled()
                        && !scene("Evening").isEnabled(), 5000));
            }
        } finally {
            net.closeRadio();
        }
    }

    /** The scene with this name in the network's JSON (what the network saves and syncs). */
    static JSONObject savedScene(String name) throws Exception {
        // Returns null when no saved scene carries this name; sceneEditor relies on that to show
        // that Relax was renamed rather than copied.
        JSONArray scenes = Casa.instance.domain.currentNetwork.exportPublic(false).getJSONArray("scenes");
        for (int i = 0; i < scenes.length(); i++) {
            if (name.equals(scenes.getJSONObject(i).optString("name"))) {
                return scenes.getJSONObject(i);
            }
        }
        return null;
    }

    /** In the scene grid's edit mode: the new-scene dialog, a name and the type's row. */
    static void addScene(AppDriver d, String name, String type) {
        // The add tag exists only in the grid's edit mode, and tapTag asserts that it is found;
        // the type row then opens the editor page, whose help overlay is closed.
        tapTag(d, "add");
        d.idleFor(300);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) shown(dialog, R.id.scene_name)).setText(name);
        d.findText(dialog, type).performClick();
        d.idleFor(500);
        closeHelp(d);
    }

    /**
     * Down and up share one timestamp, so this is a quick tap, unlike hold; the point is a
     * fraction of the view, so fx 0.35 on a view 400 wide gives x = 140.
     */
    static void tapAt(AppDriver d, View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() * fx, v.getHeight() * fy, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            d.idle();
        }
    }

    /**
     * J47: the scene editor changes a scene's lamps, name, symbol and colour; a new animation
     * gets a scene step and a pause (IntervalPickerPage), a new conditional scene a condition
     * with a scene; each is saved in the network's JSON.
     */
    @Test
    public void sceneEditor() throws Exception {
        try (AppDriver d = openDemo()) {
            d.tap(6020);
            d.idleFor(300);
            closeHelp(d);
            tapTag(d, "edit");
            // The colour is read before editing so the saved scene can be shown to have a
            // different one.
            int color = scene("Relax").color;
            tapCell(d, cell(d, "Relax"));
            d.idleFor(500);
            closeHelp(d);
            // Removing Kitchen leaves the scene with the three lamps asserted below.
            shown(cell(d, "Kitchen"), R.id.unit_delete).performClick();
            settle(d);
            d.tap(6022);
            d.idleFor(500);
            closeHelp(d);
            d.type(R.id.scene_setting_name, "Cosy");
            GridView icons = d.view(R.id.scene_setting_icons);
            // Position 5 selects the sixth icon, which is saved as "icon" 5.
            icons.performItemClick(icons.getChildAt(5), 5, 5);
            // A tap off the wheel's centre picks a new colour; only the difference from the old
            // colour is asserted.
            tapAt(d, d.view(R.id.color_wheel_image), 0.35f, 0.8f);
            d.tap(6010);
            settle(d);
            tapTag(d, "done");
            d.idleFor(500);
            JSONObject cosy = savedScene("Cosy");
            assertNotNull(cosy);
            assertNull(savedScene("Relax"));
            assertEquals(5, cosy.getInt("icon"));
            assertTrue(cosy.getInt("color") != color);
            assertEquals(3, cosy.getJSONArray("units").length());

            // An animation gets a step recalling Bright, then a pause set in minutes.
            addScene(d, "Wake up", "Animation");
            d.tap(R.id.scene_setting_add_step);
            d.idleFor(500);
            closeHelp(d);
            d.tapText("Bright").tap(R.id.actionBarRight);
            d.idleFor(500);
            d.tap(R.id.scene_setting_add_wait);
            d.idleFor(500);
            closeHelp(d);
            NumberPicker minutes = d.view(R.id.minute_selector);
            minutes.setValue(2);
            // NumberPicker.setValue does not notify its listener, so the change is delivered by
            // hand; 2 minutes are saved as a duration of 120.
            shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 1, 2);
            // The first right-hand action bar button confirms the pause, the second saves the
            // whole scene.
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            JSONArray steps = savedScene("Wake up").getJSONArray("steps");
            assertEquals(2, steps.length());
            assertEquals(scene("Bright").sceneId, steps.getJSONObject(0).getInt("scene"));
            assertEquals(120, steps.getJSONObject(1).getInt("duration"));

            // A conditional scene gets one condition whose first step recalls Off, which is
            // checked by scene id.
            addScene(d, "Mornings", "Conditional scene");
            d.tap(R.id.scene_setting_condition_add);
            d.idleFor(300);
            d.tap(R.id.scene_setting_condition_add_scene);
            d.idleFor(500);
            closeHelp(d);
            d.tapText("Off").tap(R.id.actionBarRight);
            d.idleFor(500);
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            JSONArray conditions = savedScene("Mornings").getJSONArray("conditions");
            assertEquals(1, conditions.length());
            assertEquals(scene("Off").sceneId, conditions.getJSONObject(0).getJSONArray("steps").getJSONObject(0).getInt("scene"));
        }
    }

    /** Opens the settings of a demo scene in the scene editor. */
    static AppDriver openSceneSettings(String name) {
        AppDriver d = openDemo();
        d.tap(6020);
        d.idleFor(300);
        closeHelp(d);
        tapTag(d, "edit");
        tapCell(d, cell(d, name));
        d.idleFor(500);
        closeHelp(d);
        d.tap(6022);
        d.idleFor(500);
        closeHelp(d);
        return d;
    }

    /** Back on the lamps of the scene editor, done: the scene goes back to its network. */
    static void saveScene(AppDriver d) {
        d.tap(6010);
        settle(d);
        tapTag(d, "done");
        d.idleFor(500);
    }

    /** A steady hold at this point of a view. */
    static void hold(AppDriver d, View v, float fx, float fy) {
        // Down, then a full second of idling, then up with the same down time: long enough to
        // count as a hold, which adds a point in the graph pages.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy, 0);
        v.dispatchTouchEvent(e);
        d.idleFor(1000);
        e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, v.getWidth() * fx, v.getHeight() * fy, 0);
        v.dispatchTouchEvent(e);
        d.idle();
    }

    /**
     * J48: a new circadian profile for a scene; in its graph a held point is added and the form
     * switched; the scene follows the profile, both in the network's JSON.
     */
    @Test
    public void circadianProfile() throws Exception {
        // The scene already has its settings open; the circadian page's add button asks for a
        // profile name in a dialog.
        try (AppDriver d = openSceneSettings("Relax")) {
            d.tap(R.id.scene_setting_circadian);
            d.idleFor(500);
            closeHelp(d);
            d.tap(R.id.scene_circadian_add);
            d.idleFor(300);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) shown(dialog, R.id.scene_name)).setText("Daytime");
            confirm(d);
            d.idleFor(300);
            d.tap(R.id.scene_circadian_graph);
            d.idleFor(500);
            closeHelp(d);
            hold(d, d.view(R.id.graph_page_graph), 0.5f, 0.5f);
            d.tapText("Switch form");
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            d.tapText("Daytime");
            d.tap(R.id.actionBarLeft);
            d.idleFor(500);
            saveScene(d);
            JSONObject profile = Casa.instance.domain.currentNetwork.exportPublic(false).getJSONArray("circadianProfiles").getJSONObject(0);
            assertEquals("Daytime", profile.getString("name"));
            assertEquals(1, profile.getJSONObject("graph").getInt("type"));
            // The expected count is derived from the profile's Kelvin points: with 8 of them it
            // would be 2 * (8 / 2 + 1) = 10.
            assertEquals(2 * (CircadianProfile.kelvinPoints.length / 2 + 1), profile.getJSONObject("graph").getJSONArray("points").length());
            // The scene refers to its profile by the profile's id.
            assertEquals(profile.getInt("id"), savedScene("Relax").getInt("profile"));
        }
    }

    /**
     * J49: a scene switches with the daylight: mode, full dim range, a point added to its
     * response graph and a fade time, saved in the network's JSON.
     */
    @Test
    public void daylightBehaviour() throws Exception {
        try (AppDriver d = openSceneSettings("Relax")) {
            d.tap(R.id.scene_setting_daylight);
            d.idleFor(500);
            closeHelp(d);
            // The activity goes to the background and back: the page keeps its six sliders.
            ViewGroup rows = (ViewGroup) d.view(R.id.scene_daylight_mode).getParent();
            int count = rows.getChildCount();
            // Cycles the activity through pause, stop, start and resume, as happens when it goes
            // to the background and comes back.
            d.controller.pause().stop().start().resume();
            d.idle();
            assertEquals(count, rows.getChildCount());
            // The minimum level set in the dim mode is what its slider shows when the page opens
            // again.
            d.tap(R.id.scene_daylight_mode);
            d.idleFor(300);
            // The mode menu is a dialog; choosing the second mode shows the minimum-level slider.
            d.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), d.app.getString(R.string.daylight_mode2)).performClick();
            d.idleFor(300);
            String minLevel = d.app.getString(R.string.daylight_minLevel);
            // Two presses of the plus button, after which the slider must show 2.0 % when the page
            // opens again.
            SensorTest.plus(d, minLevel);
            SensorTest.plus(d, minLevel);
            d.tap(R.id.actionBarLeft);
            d.idleFor(500);
            d.tap(R.id.scene_setting_daylight);
            d.idleFor(500);
            assertEquals("2.0 %", ((TextView) ControlTest.row(d, minLevel).findViewById(R.id.device_control_value)).getText().toString());
            d.tap(R.id.scene_daylight_mode);
            d.idleFor(300);
            View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The first mode is chosen last, and it is saved as the DaylightModeOpenLoop ordinal.
            d.findText(menu, d.app.getString(R.string.daylight_mode1)).performClick();
            d.idleFor(300);
            d.tap(R.id.scene_daylight_use_full_dim_range);
            d.tap(R.id.scene_daylight_graph);
            d.idleFor(500);
            closeHelp(d);
            GraphView graph = d.view(R.id.graph_page_graph);
            hold(d, graph, 0.5f, 0.5f);
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            d.tap(R.id.scene_daylight_fade);
            d.idleFor(500);
            closeHelp(d);
            NumberPicker seconds = d.view(R.id.seconds_selector);
            seconds.setValue(30);
            // As with the minute picker, the listener is called by hand; 30 is saved as the
            // fadeTime.
            shadowOf(seconds).getOnValueChangeListener().onValueChange(seconds, 0, 30);
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            d.tap(R.id.actionBarLeft);
            d.idleFor(500);
            saveScene(d);
            JSONObject relax = savedScene("Relax");
            assertEquals(ColorPoint.DaylightModeOpenLoop.ordinal(), relax.getInt("daylightMode"));
            assertTrue(relax.getBoolean("fullDimRange"));
            assertEquals(30, relax.getInt("fadeTime"));
            // The switching curve's two ends and the held point.
            assertEquals(6, relax.getJSONObject("curve").getJSONArray("points").length());
        }
    }

    /** Adds an event recalling this scene from the schedule, with its default times. */
    static void addEvent(AppDriver d, String scene) {
        // The picked scene is confirmed with the right-hand action bar button, and the event keeps
        // its default times.
        d.tap(R.id.event_page_add_scene);
        d.idleFor(500);
        closeHelp(d);
        d.tapText(scene).tap(R.id.actionBarRight);
        d.idleFor(500);
    }

    static JSONArray savedEvents() throws Exception {
        return Casa.instance.domain.currentNetwork.exportPublic(false).getJSONArray("events");
    }

    /** A drag over a schedule row, carrying the dragged row as the platform does. */
    static DragEvent dragRow(int action, View row, boolean result) {
        // A point near the row's corner is enough for the drop to land on that row; the local
        // state is the dragged row itself.
        return DragEventBuilder.newBuilder().setAction(action).setX(5).setY(5).setLocalState(row).setResult(result).build();
    }

    /**
     * J50: events are added (scene, days and time on TimePage), reordered and deleted in edit
     * mode, and edited (fade time); the network's JSON keeps each change.
     */
    @Test
    public void schedules() throws Exception {
        try (AppDriver d = openDemo()) {
            d.tap(6021);
            d.idleFor(300);
            closeHelp(d);
            d.tap(R.id.more_schedules);
            d.idleFor(500);
            closeHelp(d);
            // With no events yet, the empty schedule's own button leads to the first event.
            d.tap(R.id.empty_schedule_button);
            d.idleFor(500);
            closeHelp(d);
            addEvent(d, "Relax");
            d.tap(R.id.event_turns_on);
            d.idleFor(500);
            closeHelp(d);
            // Tapping "Sa" changes the selected days; the saved weekday mask is checked against
            // 0x7e below.
            d.tapText("Sa");
            ((TimePicker) d.view(R.id.time_picker)).setHour(7);
            // The first tap confirms the time page, the second saves the event.
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            JSONObject relax = savedEvents().getJSONObject(0);
            assertEquals(scene("Relax").sceneId, relax.getJSONArray("scenes").getInt(0));
            assertEquals(7, relax.getJSONObject("startTime").getInt("hour"));
            assertEquals(0x7e, relax.getJSONObject("startTime").getInt("weekdays"));

            tapTag(d, "edit");
            tapTag(d, "add");
            d.idleFor(500);
            closeHelp(d);
            addEvent(d, "Bright");
            // Once a scene has been picked, the save button must be enabled before it is tapped.
            assertTrue(d.view(R.id.actionBarRight).isEnabled());
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            ViewGroup rows = d.view(R.id.schedule_event_container);
            View first = rows.getChildAt(0), second = rows.getChildAt(1);
            // Both rows get the started and ended events, as the platform sends them to every view
            // taking part in a drag, while only the first row gets the drop carrying the second
            // row; Bright's event then comes first and Relax's second.
            for (View row : new View[]{first, second}) {
                row.dispatchDragEvent(dragRow(DragEvent.ACTION_DRAG_STARTED, second, false));
            }
            first.dispatchDragEvent(dragRow(DragEvent.ACTION_DROP, second, false));
            for (View row : new View[]{first, second}) {
                row.dispatchDragEvent(dragRow(DragEvent.ACTION_DRAG_ENDED, second, true));
            }
            tapTag(d, "done");
            JSONArray events = savedEvents();
            assertEquals(2, events.length());
            assertEquals(scene("Bright").sceneId, events.getJSONObject(0).getJSONArray("scenes").getInt(0));
            assertEquals(relax.getInt("id"), events.getJSONObject(1).getInt("id"));

            rows = d.view(R.id.schedule_event_container);
            // After the reordering, the second row is Relax's event, so its fade time is checked
            // at index 1.
            rows.getChildAt(1).performClick();
            d.idleFor(500);
            closeHelp(d);
            d.tap(R.id.fade_picker);
            d.idleFor(500);
            closeHelp(d);
            ((NumberPicker) d.view(R.id.seconds_selector)).setValue(20);
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            d.tap(R.id.actionBarRight);
            d.idleFor(500);
            assertEquals(20, savedEvents().getJSONObject(1).getInt("fadeTime"));

            tapTag(d, "edit");
            rows = d.view(R.id.schedule_event_container);
            // A long click on a row in edit mode opens a menu with delete; removing the first row
            // leaves only Relax's event.
            rows.getChildAt(0).performLongClick();
            d.idleFor(300);
            View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            d.findText(menu, d.app.getString(R.string.btn_delete)).performClick();
            d.idleFor(300);
            tapTag(d, "done");
            events = savedEvents();
            assertEquals(1, events.length());
            assertEquals(relax.getInt("id"), events.getJSONObject(0).getInt("id"));

            // The last event is deleted in edit mode: it stays deleted.
            tapTag(d, "edit");
            rows = d.view(R.id.schedule_event_container);
            rows.getChildAt(0).performLongClick();
            d.idleFor(300);
            menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            d.findText(menu, d.app.getString(R.string.btn_delete)).performClick();
            d.idleFor(300);
            tapTag(d, "done");
            // Once done is tapped, the export holds no events at all.
            assertEquals(0, savedEvents().length());
        }
    }
}
