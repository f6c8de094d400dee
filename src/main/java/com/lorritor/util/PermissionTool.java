package com.lorritor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionTool {

    /**
     * Asks for the permissions not yet granted; true when a request went out and its result is
     * awaited, false when all are granted already.
     */
    public static boolean requestPermission(Fragment fragment, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (fragment.getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return true;
    }

    /** The first permission of the result that was denied, or null. */
    public static String hasDeniedPermission(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return permissions[i];
            }
        }
        return null;
    }

    public static void showPermissionDeniedDialog(Activity activity, String permission,
                                                  DialogInterface.OnClickListener onClose) {
        new AlertDialog.Builder(activity)
                .setMessage("缺少权限：" + permission)
                .setCancelable(false)
                .setPositiveButton("确定", onClose)
                .show();
    }
}
