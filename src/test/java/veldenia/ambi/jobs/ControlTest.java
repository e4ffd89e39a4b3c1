package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

/** J42-J45: the main page of a network, its lamp grid and the controls of a lamp. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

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
            View v = w.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                @SuppressWarnings("unchecked") T t = (T) v;
                return t;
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

    static void swipe(AppDriver d, View c, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        touch(d, c, t, MotionEvent.ACTION_DOWN, 0, 0);
        for (int i = 1; i <= 10; i++) {
            d.idleFor(20);
            touch(d, c, t, MotionEvent.ACTION_MOVE, dx * i / 10, dy * i / 10);
        }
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
        d.idleFor(300);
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
        d.idle();
    }

    static void dumpAll(View v, int depth, StringBuilder sb) {
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(" vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight());
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f) sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
        if (v instanceof android.widget.AdapterView) sb.append(" count=" + ((android.widget.AdapterView<?>) v).getCount());
        sb.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dumpAll(((ViewGroup) v).getChildAt(i), depth + 1, sb);
    }

    @Test
    public void lampGrid() {
        try (AppDriver d = openDemo()) {
            app.core.model.Unit network = Casa.instance.domain.currentNetwork;
            app.model.Unit hall = unit("Hallway");
            assertEquals(1f, hall.getAverageLevel(), 0.01f);
            // A tap switches the lamp off, a sideways swipe dims it up again.
            tapCell(d, cell(d, "Hallway"));
            assertEquals(0f, hall.getAverageLevel(), 0.01f);
            swipe(d, cell(d, "Hallway"), 60, 0);
            assertTrue(hall.getAverageLevel() > 0.1f);
            // Holding a lamp shows its controls.
            longPress(d, cell(d, "Hallway"));
            back(d, find(d, R.id.control_controls));
            // Group: pick two lamps and keep the offered name.
            tapTag(d, "group");
            tapCell(d, cell(d, "Ceiling"));
            tapCell(d, cell(d, "Reading lamp"));
            tapTag(d, "done");
            confirm(d);
            d.idleFor(300);
            assertNotNull(findText(d, "New group"));
            System.out.println("CELLS " + network.cellRoot.getChildren());
            // In group building the group's delete button ungroups it.
            tapTag(d, "group");
            StringBuilder sb = new StringBuilder(); dumpAll(d.root(), 0, sb);
            System.out.println("SCREEN\n" + sb);
            find(d, R.id.group_delete).performClick();
            d.idleFor(300);
            tapTag(d, "cancel");
            System.out.println("CELLS2 " + network.cellRoot.getChildren());
            System.out.println("SCREEN2\n" + d.screen());
            // Edit: a tap opens the lamp's settings.
            tapTag(d, "edit");
            tapCell(d, cell(d, "Kitchen"));
            System.out.println("SCREEN3\n" + d.screen());
        }
    }
}
