/*
 * Reads app and device details through PackageManager, ActivityManager and Build: a manifest
 * meta-data value, a package-plus-version tag, the running process name, and a joined device
 * summary. The summary holds brand, model, SDK level, signing-certificate digest, ABI list and a
 * value from HelperJNI.n1(). Separators and keys come from two private decoders, one
 * hex-then-chained-XOR and one Base64-then-repeating-key-XOR. The meta-data, version-tag and
 * signature lookups catch their failures and return null or an empty string instead of throwing.
 */
package cn.zenbedex.android.shell.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import cn.zenbedex.android.shell.settings.Constants;
import cn.zenbedex.android.shell.utils.LogUtil;

import java.util.Arrays;

public final class DeviceInfo {

	/**
	 * Looks up one key in the application's manifest meta-data; any exception, including a null
	 * metaData bundle, is logged with CollectorError details and the method returns null.
	 */
	public static String getManifestMetaData(Context ctx) {

		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);

			return ai.metaData.getString(decodeXorHex("", 122));
		} catch (Exception ex) {
			LogUtil.err(decodeBase64Xor("")
					+ CollectorError.catchErr(ex));
		}
		return null;
	}

	/**
	 * 获取应用版本标签（包名与版本名拼接）
	 */
	public static String getAppVersionTag(Context ctx) {
		try {
			String pkName = ctx.getPackageName();
			String versionName = ctx.getPackageManager().getPackageInfo(
					pkName, 0).versionName;

			// Package name and versionName are joined by a decoded separator; a failed package
			// lookup yields null.
			return pkName + decodeXorHex("", 96) + versionName;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 获取当前运行时进程
	 *
	 * @param applicationContext
	 *            Context
	 * @return String
	 */
	public static String getCurrentProcessName(Context applicationContext) {
		// Matches this process's pid against the running app processes; if none matches, the empty
		// name is returned.
		int pid = android.os.Process.myPid();
		String processName = "";
		// the service name is hidden and decodes to nothing in this build: a setting gives it
		ActivityManager manager = (ActivityManager) applicationContext
				.getSystemService(Constants.setting("fm.activity.service"));
		for (ActivityManager.RunningAppProcessInfo process : manager
				.getRunningAppProcesses()) {
			if (process.pid == pid) {
				processName = process.processName;
				break;
			}
		}
		return processName;
	}

	/**
	 * 拼接设备品牌、型号、系统版本、签名摘要、ABI 列表及本地库信息
	 *
	 * @param ctx
	 *            Context
	 * @return String
	 */
	public static String getDeviceInfo(Context ctx) {
		String[] abis = new String[0];
		// Before Lollipop only the two legacy ABI fields exist, and from Lollipop on the full
		// SUPPORTED_ABIS list is used; the two conditions cover every SDK level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
		} else if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			abis = Build.SUPPORTED_ABIS;
		}
		String n1 = HelperJNI.n1();

		// The order of the fields here fixes the layout of the returned string.
		return Build.BRAND + decodeBase64Xor("")
				+ Build.MODEL + decodeXorHex("", 96)
				+ Build.VERSION.SDK_INT + decodeXorHex("", 106)
				+ getSignatureHash(ctx) + decodeBase64Xor("")
				+ Arrays.toString(abis) + decodeXorHex("", 19) + n1;
	}

	private static String getSignatureHash(Context ctx) {
		String digest = "";
		String pName = ctx.getPackageName();
		PackageManager pManager = ctx.getPackageManager();
		try {
			PackageInfo pInfo = pManager.getPackageInfo(pName,
					PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is hashed; any failure, such as a missing
			// signature array, leaves the digest empty.
			Signature signature = pInfo.signatures[0];

			byte[] signatureBytes = signature.toByteArray();
			digest = DigestUtil.toDigestHex(signatureBytes);
		} catch (Exception e1) {
			// ignore
		}
		return digest;
	}

	// 十六进制串解码后，逐字节与前一字节及密钥异或还原
	private static String decodeXorHex(String encode, int key){
		try {
			char[] ret = encode.toCharArray();
			int len = encode.length()/2;
			byte[] bytes = new byte[len];
			byte b0;
			byte b1;
			String keys = "";
			// Each pair of characters becomes one byte: the first character's index in the lookup
			// alphabet is the high nibble and the second is the low nibble, so indexes 3 and 10
			// give 0x3A.
			for (int n = 0; n < len; n++) {
				int m = n*2;
				int g = m + 1;

				b0 = (byte) (keys.indexOf(ret[m]) << 4);
				b1 = (byte) (keys.indexOf(ret[g]));
				bytes[n] = (byte) (b0 | b1);
			}

			// Byte 0 is XORed only with a fixed constant; each later byte is XORed with the
			// previous encoded byte (saved in u before it is overwritten) and with this mask, so
			// decoding must run left to right. Key 122 gives mask 0x7A^0x3D = 0x47.
			byte ll = (byte) (key ^ 0x3d);
			int len2 = bytes.length;
			// 过第一位
			bytes[0] = (byte) (0x1b ^ bytes[0]);
			byte lll = bytes[0];
			for (int i = 1; i < len2; i++) {
				byte u = bytes[i] ;
				bytes[i] = (byte) (lll^bytes[i] ^ ll);
				lll = u;
			}

			return new String(bytes,"");

		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	private static String decodeBase64Xor(String encode){
		try {
			byte[] bs = Base64.decode(encode, 0);
			int len=bs.length;

			// 解密
			byte[] bs1= "".getBytes();
			int len1=bs1.length;

			// Each decoded byte is XORed with the key byte at index i modulo the key length; any
			// exception, including bad Base64, returns null.
			for(int i=0;i<len;i++){
				bs[i]=(byte) (bs[i]^bs1[i%len1]);
			}
			return new String(bs,"");
		} catch (Exception e1) {
			return null;
		}
	}
}
