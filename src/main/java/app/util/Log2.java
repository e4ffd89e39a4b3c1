package app.util;

import android.util.Log;

/**
 * The app's logger. enabled switches logging off and on (errors are always logged);
 * debugEnabled turns on the developer features.
 */
public class Log2 {
    public static final String TAG = "Ambi";
    public static boolean enabled = true;
    public static boolean debugEnabled;

    public static void debug(String message) {
        if (enabled) Log.d(TAG, message);
    }

    public static void log(String message) {
        if (enabled) Log.v(TAG, message);
    }

    public static void info(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public static void warn(String message) {
        if (enabled) Log.w(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
