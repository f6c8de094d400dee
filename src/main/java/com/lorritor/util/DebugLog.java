/*
 * Writes debug and error lines to logcat under one tag; String.valueOf turns a null message into
 * the text null.
 */
package com.lorritor.util;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "lorritor";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
