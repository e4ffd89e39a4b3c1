/*
 * Boots the app under Robolectric from the manifest's launcher intent and gives tests a
 * step-by-step handle on it. start points the app at the local CloudServer before the activity is
 * built, so the first screens already use it. Every action (tap, tapText, type) clicks or sets
 * text and then drains the main looper, so its effects are on screen when the call returns.
 * Lookups walk the window's view tree from the top and skip hidden branches. await mixes looper
 * runs with real sleeps because replies come from other threads, and close tears the activity down
 * and always stops the CloudServer.
 */
package veldenia.ambi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.ui.Casa;

/**
 * Starts the app as a user does (the manifest's launcher activity, with the cloud replacement
 * server on this machine set in the app's own server setting) and drives its screens.
 */
public class AppDriver implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * When the app recreates its activity, for example after a language or theme change,
     * controller.get() returns the new instance; root() and page() follow it, while casa keeps the
     * first one.
     */
    public final ActivityController<Casa> controller;
    public final Casa casa;

    /** Starts the app; the terms screen is what a first start shows. */
    public static AppDriver start() {
        // The app's crash handler hands a crash on to the handler it found, or ends the process:
        // in the test JVM it finds this one, which prints it (the test then fails on its result).
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // Set only when no handler is in place, so an existing one is kept.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        CloudServer.pointApp(RuntimeEnvironment.getApplication());
        return new AppDriver();
    }

    /** Starts the app and accepts the terms on the welcome screen, as a user does. */
    public static AppDriver startAccepted() {
        AppDriver d = start();
        d.tap(R.id.scanner_welcome_toggle);
        // The toggle is tapped first; tap fails with a screen dump if continue is not shown at
        // that point.
        d.tap(R.id.scanner_welcome_continue);
        return d;
    }

    @SuppressWarnings("unchecked")
    private AppDriver() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is only known at run time, hence the casts; if it is not Casa, the
        // assignment to casa below throws ClassCastException. setup() runs create, start and
        // resume.
        controller = (ActivityController<Casa>) (ActivityController<?>) Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(launch), launch).setup();
        casa = controller.get();
        // Runs what onCreate and onResume posted, so the first screen is complete.
        idle();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread. */
    public void idle() {
        // Runs the tasks due now without moving the looper's clock; delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread (timers, delayed posts). */
    public void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main thread until the condition holds (answers from the stand-ins come on other threads). */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The timeout is wall time, and the condition is checked at least once even at 0 ms. Each
        // round moves the looper clock 50 ms and sleeps 20 ms, so a 5000 ms wait can run about 250
        // rounds and move the looper clock by up to about 12.5 s.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(Duration.ofMillis(50).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and reports the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public View root() {
        return controller.get().getWindow().getDecorView();
    }

    /** The shown view with this id, or null. */
    public <T extends View> T view(int id) {
        return find(root(), id);
    }

    /**
     * Depth-first search. A view whose visibility is not VISIBLE hides its whole branch, and the
     * view itself is tested before its children. Children are tried last to first, so the one
     * drawn on top wins. Because the cast is unchecked, a wrong T fails at the caller, for example
     * type() on an id that is not an EditText.
     */
    private static <T extends View> T find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            @SuppressWarnings("unchecked") T t = (T) v;
            return t;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                T t = find(g.getChildAt(i), id);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with this id. */
    public AppDriver tap(int id) {
        View v = view(id);
        if (v == null) {
            throw new AssertionError("not on the screen: " + app.getResources().getResourceEntryName(id) + "\n" + screen());
        }
        v.performClick();
        idle();
        return this;
    }

    /** Taps the shown view whose text is this. */
    public AppDriver tapText(String text) {
        View v = findText(root(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on the screen\n" + screen());
        }
        // A label inside a row is often not clickable itself, so the click goes to the nearest
        // clickable ancestor; if there is none, the climb ends at the top view and that view is
        // clicked.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
        return this;
    }

    public View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals needs the whole text to match, so "Vill" does not find "Villa".
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View t = findText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Types into the shown text field with this id. */
    public AppDriver type(int id, String text) {
        EditText field = view(id);
        if (field == null) {
            throw new AssertionError("no field " + app.getResources().getResourceEntryName(id) + "\n" + screen());
        }
        // setText fires the field's text watchers as typing would; idle then runs what they
        // posted.
        field.setText(text);
        idle();
        return this;
    }

    /** The page shown under this tag (UI.showPage's tag), or null. */
    public <T extends Fragment> T page(String tag) {
        @SuppressWarnings("unchecked") T t = (T) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        return t;
    }

    /** What the screen shows: the visible views with their ids and texts, one a line. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        dump(root(), 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
        // Only ids whose top byte is 0x7f, the app package's resource ids, get a name; others,
        // such as ids generated at run time, are printed without one.
        if (v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f) {
            sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1, sb);
            }
        }
    }

    @Override
    public void close() {
        try {
            idle();
            controller.pause().stop().destroy();
            idle();
        } catch (IllegalStateException e) {
            // The app already restarted or ended its activity itself (e.g. after a site change).
        } finally {
            // Runs even when the teardown throws, so no server is left running for the next test.
            CloudServer.stop();
        }
    }
}
