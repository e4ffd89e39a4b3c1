package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static veldenia.ambi.jobs.ControlTest.cell;
import static veldenia.ambi.jobs.ControlTest.closeHelp;
import static veldenia.ambi.jobs.ControlTest.confirm;
import static veldenia.ambi.jobs.ControlTest.find;
import static veldenia.ambi.jobs.ControlTest.findText;
import static veldenia.ambi.jobs.ControlTest.openDemo;
import static veldenia.ambi.jobs.ControlTest.pause;
import static veldenia.ambi.jobs.ControlTest.settle;
import static veldenia.ambi.jobs.ControlTest.shown;
import static veldenia.ambi.jobs.ControlTest.swipe;
import static veldenia.ambi.jobs.ControlTest.tapCell;
import static veldenia.ambi.jobs.ControlTest.tapTag;
import static veldenia.ambi.jobs.ControlTest.unit;

import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import app.model.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/** J46-J50: scenes, their editor, circadian and daylight behaviour, schedules. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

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
        float x = over.getLeft() + over.getWidth() / 2f, y = over.getTop() + over.getHeight() / 2f;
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
            tapCell(d, cell(d, "Relax"));
            assertEquals(0x20 / 255f, unit("Hallway").getAverageLevel(), 0.001f);
            assertEquals(0f, unit("Kitchen").getAverageLevel(), 0.001f);
            assertTrue(scene("Relax").isEnabled());
            pause(d, 500);
            swipe(d, cell(d, "Relax"), -30, 0);
            float hall = unit("Hallway").getAverageLevel();
            assertTrue(hall > 0f && hall < 0x20 / 255f);

            tapTag(d, "edit");
            Scene off = scene("Off");
            View grid = d.view(R.id.unit_grid);
            View offCell = cell(d, "Off");
            View brightCell = cell(d, "Bright");
            grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, offCell, off, false));
            grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, brightCell, off, false));
            grid.dispatchDragEvent(drag(DragEvent.ACTION_DROP, brightCell, off, false));
            grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, brightCell, off, true));
            settle(d);
            assertEquals(0, off.getPosition());
            assertTrue(scene("Bright").getPosition() > 0);

            shown(cell(d, "Off"), R.id.unit_delete).performClick();
            d.idle();
            confirm(d);
            assertNull(scene("Off"));
            assertTrue(d.await(() -> findText(d, "Off") == null, 3000));

            tapTag(d, "add");
            d.idleFor(300);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) shown(dialog, R.id.scene_name)).setText("Party");
            d.findText(dialog, "Scene").performClick();
            d.idleFor(500);
            assertNotNull(d.page("ScenePage"));
            tapTag(d, "done");
            assertNotNull(scene("Party"));
            assertTrue(d.await(() -> findText(d, "Party") != null, 3000));
        }
    }

    /** The scene with this name in the network's JSON (what the network saves and syncs). */
    static org.json.JSONObject savedScene(String name) throws Exception {
        org.json.JSONArray scenes = Casa.instance.domain.currentNetwork.exportPublic(false).getJSONArray("scenes");
        for (int i = 0; i < scenes.length(); i++) {
            if (name.equals(scenes.getJSONObject(i).optString("name"))) {
                return scenes.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void sceneEditor() throws Exception {
        try (AppDriver d = openDemo()) {
            d.tap(6020);
            d.idleFor(300);
            closeHelp(d);
            tapTag(d, "edit");
            tapCell(d, cell(d, "Relax"));
            d.idleFor(500);
            closeHelp(d);
            shown(cell(d, "Kitchen"), R.id.unit_delete).performClick();
            settle(d);
            System.out.println("TITLE " + ((android.widget.TextView) d.view(R.id.actionBarTitle)).getText());
            d.tap(6022);
            d.idleFor(500);
            closeHelp(d);
            d.type(R.id.scene_setting_name, "Cosy");
            android.widget.GridView icons = d.view(R.id.scene_setting_icons);
            icons.performItemClick(icons.getChildAt(5), 5, 5);
            d.idle();
            View wheel = d.view(R.id.color_wheel_image);
            System.out.println("WHEEL " + wheel + " " + wheel.getWidth() + "x" + wheel.getHeight());
            long t = android.os.SystemClock.uptimeMillis();
            for (int a : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, a, wheel.getWidth() * 0.35f, wheel.getHeight() * 0.8f, 0);
                wheel.dispatchTouchEvent(e);
                e.recycle();
                d.idle();
            }
            d.tap(6010);
            settle(d);
            System.out.println("SCREEN1\n" + d.screen());
            tapTag(d, "done");
            d.idleFor(500);
            System.out.println("SAVED " + savedScene("Cosy") + " RELAX " + savedScene("Relax"));
            tapTag(d, "add");
            d.idleFor(300);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) shown(dialog, R.id.scene_name)).setText("Wake up");
            d.findText(dialog, "Animation").performClick();
            d.idleFor(500);
            closeHelp(d);
            System.out.println("SCREEN2\n" + d.screen());
            d.tap(R.id.scene_setting_add_step);
            d.idleFor(500);
            closeHelp(d);
            System.out.println("SCREEN3\n" + d.screen());
        }
    }
}
