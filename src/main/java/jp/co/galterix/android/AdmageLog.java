/*
 * Gates android.util.Log behind two static switches that are both off by default. The i, e and w
 * methods write only when log output is on, while d and v write only when debug logging is on.
 */
package jp.co.galterix.android;

import android.util.Log;

public class AdmageLog {
    /**
     * BaseAdManager sets this to true when the app is debuggable.
     */
    private static boolean debugLog = false;
    private static boolean logOutput = false;

    public static void setDebugLogging(boolean mode) {
        debugLog = mode;
    }

    public static void setLogOutput(boolean mode) {
        logOutput = mode;
    }

    public static void i(String url, String msg) {
        if (logOutput) {
            Log.i(url, msg);
        }
    }

    public static void e(String url, String msg) {
        if (logOutput) {
            Log.e(url, msg);
        }
    }

    public static void w(String url, String msg) {
        if (logOutput) {
            Log.w(url, msg);
        }
    }

    public static void d(String url, String msg) {
        if (debugLog) {
            Log.d(url, msg);
        }
    }

    public static void v(String url, String msg) {
        if (debugLog) {
            Log.v(url, msg);
        }
    }
}
