/*
 * Installed as a thread's uncaught-exception handler, it writes a text report of the crash to a
 * file named "crash" in the domain's data directory. The report holds the time, app version, build
 * time, thread, exception and stack trace. It may then schedule the main activity to relaunch five
 * seconds later. Finally it passes the exception to the earlier handler, or finishes the activity
 * and exits if there was none.
 */
package app.crash;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import veldenia.ambi.ui.Casa;

import androidx.appcompat.app.AppCompatActivity;

import app.util.Log2;
import app.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;

/**
 * When app crashes, save a crash report and recover it by opening again
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Casa casa;

    public final AppCompatActivity activity;
    public final Application application;
    /**
     * Handler in place before this one; may be null, which selects the exit branch below.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Casa casa, Thread.UncaughtExceptionHandler defaultHandler) {
        this.casa = casa;
        this.defaultHandler = defaultHandler;
        this.activity = casa;
        this.application = casa.getApplication();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log2.error("uncaughtException thread=" + thread + " ex=" + ex, ex);
        try {
            File file = new File(casa.domain.getDataDir(), "crash");
            // The report is assembled in memory so the file is written with a single call.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(stream);
            printStream.append(Calendar.getInstance().getTime().toString());
            printStream.append(": uncaught exception version=").append(casa.appVersion()).append(" buildtime=").append(String.valueOf(UiUtils.getBuildTime()))
                    .append(" thread=").append(String.valueOf(thread)).append(" ex=").append(String.valueOf(ex));
            printStream.append('\n');
            ex.printStackTrace(printStream);
            printStream.flush();
            UiUtils.writeFile(file, stream.toByteArray());
        } catch (Throwable saveError) {
            // Save failures are only logged, so the restart and delegation steps below still run.
            Log2.error("saveCrash " + saveError, saveError);
        }
        // the restart is only scheduled when the "gw" marker file exists
        if (activity != null && application != null && new File(casa.domain.getDataDir(), "gw").exists()) {
            Intent intent = new Intent(activity, Casa.class);
            // Together, NEW_TASK and CLEAR_TASK start the relaunch in a fresh task rather than on
            // top of the crashed one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(application.getBaseContext(), 0, intent, intent.getFlags());
            AlarmManager mgr = (AlarmManager) application.getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // The wall-clock alarm fires 5000 ms after the crash, so a crash at 12:00:00
            // relaunches at 12:00:05.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, pendingIntent);
            activity.finish();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread,ex);
        } else {
            if(activity != null) activity.finish();
            // Exits the process once the activity is finished.
            System.exit(0);
        }
    }
}
