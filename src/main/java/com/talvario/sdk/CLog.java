package com.talvario.sdk;

import android.util.Log;

/**
 * The SDK's log: every line goes to logcat under the caller's tag.
 */
public class CLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, method + ": " + msg);
    }

    /// debug-level line naming the method it comes from
    public static void di(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
