/*
 * Stand-in for Android Volley's com.android.volley.VolleyLog: formatted lines to android.util.Log.
 */
package com.android.volley;

import android.util.Log;

import java.util.Locale;

public class VolleyLog {
    public static String TAG = "Volley";
    public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    public static void setTag(String tag) {
        TAG = tag;
        DEBUG = Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void e(String format, Object... args) {
        // Unlike Volley's VolleyLog, no thread id or calling-method prefix is added.
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, String.format(Locale.US, format, args));
    }
}
