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
import static veldenia.ambi.jobs.ControlTest.shown;
import static veldenia.ambi.jobs.ControlTest.swipe;
import static veldenia.ambi.jobs.ControlTest.tapCell;
import static veldenia.ambi.jobs.ControlTest.tapTag;
import static veldenia.ambi.jobs.ControlTest.unit;

import android.view.View;
import app.model.Scene;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    static void dumpAll(View v, int depth, StringBuilder sb) {
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(" vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof android.widget.TextView) sb.append(" \"" + ((android.widget.TextView) v).getText() + "\"");
        sb.append('\n');
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpAll(((android.view.ViewGroup) v).getChildAt(i), depth + 1, sb);
    }

    @Test
    public void sceneGrid() {
        try (AppDriver d = openDemo()) {
            d.tap(6020);
            d.idleFor(300);
            closeHelp(d);
            tapCell(d, cell(d, "Relax"));
            System.out.println("HALL " + unit("Hallway").getAverageLevel() + " KITCHEN " + unit("Kitchen").getAverageLevel() + " enabled " + scene("Relax").isEnabled());
            d.await(() -> false, 500);
            swipe(d, cell(d, "Relax"), -30, 0);
            for (int i = 0; i < 10; i++) {
                d.await(() -> false, 200);
                System.out.println("HALL " + unit("Hallway").getAverageLevel() + " CEIL " + unit("Ceiling").getAverageLevel());
            }
            tapTag(d, "edit");
            tapTag(d, "add");
            android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("DLG " + dlg + " " + dlg.isShowing());
            d.idleFor(300);
            android.widget.EditText name = shown(dlg.getWindow().getDecorView(), R.id.scene_name);
            name.setText("Party");
            System.out.println("DLGSCREEN " + dlg.getWindow().getDecorView().getWidth());
            StringBuilder sb = new StringBuilder(); dumpAll(dlg.getWindow().getDecorView(), 0, sb); System.out.println(sb);
            d.findText(dlg.getWindow().getDecorView(), "Scene").performClick();
            d.idleFor(500);
            System.out.println("SCREEN1\n" + d.screen());
            tapTag(d, "done");
            d.idleFor(500);
            System.out.println("SCREEN2\n" + d.screen());
            System.out.println("PARTY " + scene("Party"));
        }
    }
}
