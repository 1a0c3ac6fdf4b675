package ro.pellenex.pelleNex.Tools;

import android.util.Log;

/**
 * Logs only while developermode is set and MultiTool.isInDebug() is true; the tag is "PelleNex "
 * followed by the caller's name.
 */
public class EcoLog {
    private static String TAG = "PelleNex ";
    /**
     * Public and mutable, so logging can be switched off at runtime for every method here.
     */
    public static boolean developermode=true;

    public static void d(String classes, String message) {
        try {
            // Any exception, including one from the debug check, is swallowed so that logging
            // never fails the caller.
            if (developermode && MultiTool.isInDebug())
                Log.d(TAG + classes, message);
        } catch (Exception e) {
            // logging failures are ignored
        }

    }

    public static void e(String classes, String message) {
        try {
            if (developermode && MultiTool.isInDebug())
                Log.e(TAG + classes, message);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }


    public static void i(String classes, String message) {
        try {
            if (developermode && MultiTool.isInDebug())
                Log.i(TAG + classes, message);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }


    public static void v(String classes, String message) {
        try {
            if (developermode && MultiTool.isInDebug())
                Log.v(TAG + classes, message);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }

    public static void w(String classes, String message) {
        try {
            if (developermode && MultiTool.isInDebug())
                Log.w(TAG + classes, message);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }

    public static void d(String classes, String message, Throwable tr) {
        try {
            if (developermode && MultiTool.isInDebug())
                Log.d(TAG + classes, message, tr);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }

    public static void e(String classes, String message, Throwable tr) {
        try {
            if (developermode && MultiTool.isInDebug())
                Log.e(TAG + classes, message, tr);
        } catch (Exception e) {
            // logging failures are ignored
        }
    }

}
