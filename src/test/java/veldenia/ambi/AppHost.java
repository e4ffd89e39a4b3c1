/*
 * Runs the app once for a person watching the console rather than for assertions. It starts the
 * CloudServer and prints its address, installs a lamp host with one lamp and starts a bridge host.
 * All three are set in the app's settings before the launcher activity is built. After the first
 * screen is printed, each name in ambi.tap is looked up as an id and clicked, with a new dump
 * after each. Finally the activity, lamps, bridge and server are stopped in that order.
 */
package veldenia.ambi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.hosts.HueBridgeStandIn;
import veldenia.ambi.hosts.LampStandIn;

/**
 * Not a test (surefire skips the name): hosts the app under Robolectric for {@link RunApp}. Starts
 * the stand-ins for the outside hosts on this machine (cloud server, a lamp, a Hue-like bridge)
 * and points the app's own settings at them, then the manifest's launcher as Android does, and
 * prints what the screen shows. {@code -Dambi.tap=a,b}
 * clicks the views with those resource names in turn, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        System.out.println("Cloud server stand-in at " + CloudServer.pointApp(RuntimeEnvironment.getApplication()));
        LampStandIn lamps = LampStandIn.install(RuntimeEnvironment.getApplication());
        lamps.addLamp(1);
        HueBridgeStandIn bridge = new HueBridgeStandIn();
        bridge.start();
        bridge.configure(RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("veldenia.ambi");
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        dump(activity.getWindow().getDecorView(), 0);
        // An unset property splits to one empty name, which is skipped below, as are empty entries
        // such as the middle of "a,,b".
        for (String name : System.getProperty("ambi.tap", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            int id = activity.getResources().getIdentifier(name, "id", "veldenia.ambi");
            // Unlike AppDriver.view, findViewById also finds hidden views, so a tap can reach a
            // view that dump did not print.
            View view = activity.getWindow().getDecorView().findViewById(id);
            System.out.println("== tap " + name + (view == null ? ": not on the screen" : ""));
            if (view != null) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                dump(activity.getWindow().getDecorView(), 0);
            }
        }
        controller.pause().stop().destroy();
        lamps.close();
        bridge.stop();
        CloudServer.stop();
    }

    /**
     * Prints one line per visible view, indented two spaces per level; hidden branches are skipped
     * entirely.
     */
    static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                // Ids that have no resource entry, such as ones made at run time, are printed in
                // hex instead.
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
