/*
 * Writes error and info lines to the Android log under one tag; String.valueOf turns a null
 * message into "null".
 */
package cn.zenbedex.android.shell.utils;

import android.util.Log;

public final class LogUtil {

	private static final String TAG = "FMAgent";

	public static void err(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
