/*
 * Buffers OCR and manual-entry entries in two static arrays until submitOcr or submitManual writes
 * that array to logcat as one line and empties it. Confirm and liveness entries go to logcat at
 * once and are not kept. The count and edge arguments of the overloads do not affect what is
 * stored.
 */
package com.lorritor.ulog;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects each screen's log entries and writes them out when the screen submits them.
 */
public class LogEngine {
    private static final String TAG = "LogEngine";
    private static final JSONArray ocrLogs = new JSONArray();
    private static final JSONArray manualLogs = new JSONArray();

    public static synchronized void addOcrLog(JSONObject bean, boolean isFront) {
        // The entry is stored by reference after side adds front or back to it, so later changes
        // the caller makes to it show in the submitted line.
        ocrLogs.put(side(bean, isFront));
    }

    public static synchronized void addOcrLog(JSONObject bean, int count, boolean isFront) {
        addOcrLog(bean, isFront);
    }

    public static synchronized void addOcrLog(JSONObject bean, boolean edge, boolean isFront) {
        addOcrLog(bean, isFront);
    }

    public static synchronized void addManualLog(JSONObject bean, int count) {
        manualLogs.put(bean);
    }

    public static void addConfirmLog(JSONObject bean, boolean submit) {
        Log.i(TAG, "confirm " + bean);
    }

    public static void addLiveLog(JSONObject bean, int count) {
        Log.i(TAG, "live " + bean);
    }

    public static synchronized void submitOcr() {
        submit("ocr", ocrLogs);
    }

    public static synchronized void submitManual() {
        submit("manual", manualLogs);
    }

    private static JSONObject side(JSONObject bean, boolean isFront) {
        try {
            bean.put("side", isFront ? "front" : "back");
        } catch (Exception e) {
            // put fails only on a null name
        }
        return bean;
    }

    /**
     * Runs under the class lock, since both of its callers are synchronized.
     */
    private static void submit(String kind, JSONArray logs) {
        if (logs.length() > 0) {
            Log.i(TAG, kind + " " + logs);
        }
        // Removing index 0 until empty clears the shared array in place; an empty array writes
        // nothing and stays empty.
        while (logs.length() > 0) {
            logs.remove(0);
        }
    }
}
