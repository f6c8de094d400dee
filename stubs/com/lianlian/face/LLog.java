// Stand-in for the log helper of the native face SDK com.lianlian.face (not served here).
package com.lianlian.face;

import android.util.Log;

public class LLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
