package veldenia.ambi.jobs;

import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import veldenia.ambi.AppDriver;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; }

    static app.model.Unit unit(String name) {
        for (app.model.Unit u : Casa.instance.domain.currentNetwork.getUnits()) {
            if (name.equals(u.name())) return u;
        }
        throw new AssertionError(name);
    }

    /** The cell (the view holding the touch handling) that shows this label. */
    static View cell(AppDriver d, String label) {
        View v = d.findText(d.root(), label);
        assertNotNull(label + "\n" + d.screen(), v);
        return ((View) v.getParent()).findViewById(R.id.unit_cell) != null ? (View) v.getParent() : v;
    }

    static void touch(AppDriver d, View v, long down, int action, float dy) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, v.getWidth() / 2f, v.getHeight() / 2f + dy, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        d.idle();
    }

    @Test
    public void lampGrid() {
        try (AppDriver d = AppDriver.startAccepted()) {
            d.tap(R.id.demo);
            d.idleFor(1000);
            app.model.Unit u = unit("Hallway");
            System.out.println("LEVEL0 " + u.getAverageLevel() + " online=" + u.online);
            View c = cell(d, "Hallway");
            System.out.println("CELL " + c + " " + c.getWidth() + "x" + c.getHeight());
            long t = SystemClock.uptimeMillis();
            touch(d, c, t, MotionEvent.ACTION_DOWN, 0);
            d.idleFor(50);
            touch(d, c, t, MotionEvent.ACTION_UP, 0);
            d.idleFor(500);
            System.out.println("LEVEL1 " + u.getAverageLevel());
            t = SystemClock.uptimeMillis();
            touch(d, c, t, MotionEvent.ACTION_DOWN, 0);
            for (int i = 1; i <= 10; i++) {
                d.idleFor(20);
                touch(d, c, t, MotionEvent.ACTION_MOVE, -10 * i);
            }
            touch(d, c, t, MotionEvent.ACTION_UP, -100);
            d.idleFor(500);
            System.out.println("LEVEL2 " + u.getAverageLevel());
            t = SystemClock.uptimeMillis();
            touch(d, c, t, MotionEvent.ACTION_DOWN, 0);
            d.idleFor(1000);
            touch(d, c, t, MotionEvent.ACTION_UP, 0);
            d.idleFor(500);
            System.out.println("SCREENLONG\n" + d.screen());
        }
    }
}
