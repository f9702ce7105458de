/*
 * Thin wrapper over android.util.Log that filters the low levels through one static flag, which is
 * checked again on every call.
 */
package com.newland.nlscan.common;

import android.util.Log;

/**
 * The project's log: errors and warnings always reach android.util.Log, the debug, info and
 * verbose output only while DEBUG_TAG is on (the bootjar_log_state setting).
 */
public class MyLog {
    /**
     * The flag is public, mutable and not volatile. A change takes effect on the next log call,
     * and no call caches it.
     */
    public static boolean DEBUG_TAG = false;

    public static void d(String tag, String msg) {
        if (DEBUG_TAG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG_TAG) {
            Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (DEBUG_TAG) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
