package gdut.bsx.videoreverser.utils;

import android.util.Log;

/**
 * Logs under one tag.
 */
public class Logger {

    private static final String TAG = "VideoReverser";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
