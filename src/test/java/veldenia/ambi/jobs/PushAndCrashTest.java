/*
 * Robolectric tests for the crash handler and for a push-driven refresh. The crash test swaps the
 * JVM-wide default uncaught exception handler for one that records what reaches it, checks that
 * the app's CrashHandler chains to it after an activity restart, then crashes a worker thread and
 * inspects the crash file, the relaunch alarm and the finishing activity. The finally block puts
 * the first handler back so later tests see it unchanged. The push test brings a cloud network in
 * through a scene link, changes it at the server and starts GcmListenerService with that network's
 * id so the app fetches it again.
 */
package veldenia.ambi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import app.crash.CrashHandler;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import veldenia.ambi.AppDriver;
import veldenia.ambi.gcm.GcmListenerService;
import veldenia.ambi.hosts.CloudServer;
import veldenia.ambi.ui.Casa;

/** Push messages and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class PushAndCrashTest {
    /** J9: an uncaught exception is written to the crash file; on a gateway phone the app is started again 5 s later. */
    @Test
    public void crashIsReportedAndGatewayRelaunched() throws Exception {
        // Collects every throwable handed on to the recording handler; exactly one is expected
        // after the crash.
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // The platform's handler (it would end the process) is the one the app's handler hands on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // The recording lambda read back, the reference the app's CrashHandler must keep as
        // defaultHandler.
        Thread.UncaughtExceptionHandler handedOnTo = Thread.getDefaultUncaughtExceptionHandler();
        try (AppDriver d = AppDriver.startAccepted()) {
            // The user leaves the app and comes back: the handler installed on the new start still
            // hands on to the platform's handler, not to the one the earlier start installed.
            d.controller.pause().stop().restart().resume();
            d.idle();
            // After the restart the default handler must be a CrashHandler whose defaultHandler is
            // the recording lambda, not an earlier CrashHandler.
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof CrashHandler);
            assertSame(handedOnTo, ((CrashHandler) installed).defaultHandler);
            // This phone is a network's gateway: the marker file is there.
            File dir = d.app.getFilesDir();
            // createNewFile gives false if gw already exists, so this also requires a fresh files
            // dir.
            assertTrue(new File(dir, "gw").createNewFile());
            // Taken just before the crash; the relaunch must be due about 5000 ms later.
            long crashTime = System.currentTimeMillis();
            // Thrown on its own thread so it reaches the default handler rather than failing the
            // test thread; join waits until that handler has run.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("lamp table broken");
            }, "worker");
            worker.start();
            worker.join();

            // The crash file is read as UTF-8 and must hold the report header and the exception's
            // message.
            String report = new String(Files.readAllBytes(new File(dir, "crash").toPath()), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("uncaught exception version=20211213 ") && report.contains("lamp table broken"));
            assertEquals(1, passedOn.size());
            ShadowAlarmManager alarms = shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE));
            // peekNextScheduledAlarm leaves the alarm scheduled so it can be fired below.
            ShadowAlarmManager.ScheduledAlarm relaunch = alarms.peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, relaunch.type);
            // A crash at time T passes for any trigger strictly between T+4000 and T+6000 ms.
            assertTrue(Math.abs(relaunch.triggerAtTime - crashTime - 5000) < 1000);
            // The crashed activity must be finishing, and firing the alarm must start Casa again.
            assertTrue(d.casa.isFinishing());
            alarms.fireAlarm(relaunch);
            Intent started = shadowOf(d.app).getNextStartedActivity();
            assertEquals(Casa.class.getName(), started.getComponent().getClassName());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }

    /** J14: the push token is kept on start; a push naming a network makes the app refresh it from the cloud. */
    @Test
    public void pushRefreshesNamedNetwork() throws Exception {
        String uuid = "0b7d3c55-6a41-4f2e-9e10-7c2a8d4b6e90";
        CloudServer.Network stored = AppWideTest.cloudNetwork(uuid, "Office");
        try (AppDriver d = AppDriver.startAccepted()) {
            // The app must keep the token FirebaseMessaging returns; getResult reads the task's
            // finished value.
            assertEquals(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult(),
                    d.casa.domain.notificationToken);
            // The network comes into the app through a scene link.
            d.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lightapp://scene/" + uuid + "/1")));
            assertTrue(d.await(() -> d.casa.domain.findNetwork(stored.id) != null
                    && d.casa.domain.findNetwork(stored.id).isLoaded(), 10000));

            // Someone renames it elsewhere; the cloud pushes its id.
            synchronized (CloudServer.state()) {
                // Revision 2 in the field and the document marks the server copy newer than the
                // one the app loaded.
                stored.revision = 2;
                stored.doc.put("name", "Office 2F").put("revision", 2);
            }
            // The service is built and started directly with an ids extra of n: followed by the
            // network id, as a push would carry it.
            Robolectric.buildService(GcmListenerService.class,
                    new Intent(d.app, GcmListenerService.class).putExtra("ids", "n:" + stored.id)).create().startCommand(0, 1);
            // The refresh is done once the app's copy of the network shows the new name.
            assertTrue(d.await(() -> "Office 2F".equals(d.casa.domain.findNetwork(stored.id).name), 10000));
        }
    }
}
