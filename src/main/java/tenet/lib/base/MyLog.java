package tenet.lib.base;

import android.util.Log;

/**
 * Log with one tag for the app; debug messages only in debug builds, errors always.
 */
public class MyLog {
    private static String TAG = "TenetLib";
    private static boolean DEBUG = false;

    public static void set(String tag, boolean debug) {
        TAG = tag;
        DEBUG = debug;
    }

    public static void log(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    public static void err(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
