// Stand-in for the fingerprint core that the shell loads from its asset (outside code that can't
// be had): it builds the black box from the device values that DeviceInfo and DigestUtil give.
package cn.zenbedex.android.shell.core;

import android.content.Context;
import android.util.Base64;

import cn.zenbedex.android.shell.common.DeviceInfo;
import cn.zenbedex.android.shell.common.DigestUtil;
import cn.zenbedex.android.shell.inter.FMInter;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FMCore implements FMInter {

	@Override
	public String onEvent(Context context, String environment) {
		try {
			String device = DeviceInfo.getDeviceInfo(context);
			JSONObject box = new JSONObject();
			box.put("env", environment);
			box.put("app", DeviceInfo.getAppVersionTag(context));
			box.put("device", device);
			box.put("digest", DigestUtil.toDigestHex(device.getBytes(StandardCharsets.UTF_8)));
			box.put("time", System.currentTimeMillis());
			return Base64.encodeToString(box.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		} catch (JSONException e) {
			return null;
		}
	}
}
