/*
 * Entry point that runs AppHost through JUnit, prints each failure's stack trace, and exits with 0
 * on success or 1 otherwise.
 */
package veldenia.ambi;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start command: runs {@link AppHost} (the app under Robolectric, its host) and exits. */
public final class RunApp {
    public static void main(String[] args) {
        // Set only when it is not given on the command line, so a -D flag still wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's main looper thread is not a daemon: without exit() the JVM never ends.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private RunApp() {}
}
