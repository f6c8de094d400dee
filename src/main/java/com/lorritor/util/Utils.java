/*
 * Static helpers for JPEG conversion, string settings in one private preference file, hiding the
 * keyboard and opening a camera by facing.
 */
package com.lorritor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public class Utils {
    /**
     * Name of the single preference file that both settings helpers read and write.
     */
    private static final String PREFS = "lorritor";

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        return BitmapUtil.bitmap2Bytes(bitmap);
    }

    public static String getSharedPref(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void saveSharedPref(Context context, String key, String value) {
        // apply writes in the background, so getSharedPref sees the value at once, though it may
        // not yet be on disk.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void hideInput(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Opens the front or back camera and fills info with its description; null when there is none.
     */
    public static Camera openCamera(boolean front, Camera.CameraInfo info) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The first camera whose facing matches is opened; info is left describing the last camera
        // examined, which is the opened one only on a match.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                // An exception from Camera.open, for example when the camera is in use, is not
                // caught here and reaches the caller.
                return Camera.open(i);
            }
        }
        return null;
    }
}
