package com.lorritor.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public enum DeviceUtil {
    INSTANCE;

    /** The device description sent with each upload. */
    public JSONObject putParams(Context context) {
        JSONObject params = new JSONObject();
        try {
            params.put("brand", Build.BRAND);
            params.put("model", Build.MODEL);
            params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            params.put("package", context.getPackageName());
        } catch (JSONException e) {
            // put fails only on a null name
        }
        return params;
    }
}
