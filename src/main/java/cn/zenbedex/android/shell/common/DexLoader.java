/*
 * Loads the core implementation from an asset: the bytes are read whole and passed to
 * HelperJNI.dexLoad with the SDK version and a directory path, and the Class returned is
 * instantiated as an FMInter. Empty assets and load failures are recorded through CollectorError
 * with a type code and give null, so callers must cope with a missing core. Messages come from
 * private hex/XOR and Base64/XOR decoders.
 */
package cn.zenbedex.android.shell.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import cn.zenbedex.android.shell.inter.FMInter;
import cn.zenbedex.android.shell.settings.Constants;
import cn.zenbedex.android.shell.utils.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public final class DexLoader {

	public static FMInter loadDex(Context cxt) {
		// 优先使用缓存目录，否则使用文件目录
		File pathFile = cxt.getCacheDir();
		String path;
		// When getCacheDir returns null the files directory is used; the chosen absolute path is
		// passed to dexLoad.
		if (pathFile == null) {
			path = cxt.getFilesDir().getAbsolutePath();
		} else {
			path = pathFile.getAbsolutePath();
		}
		byte[] bt = null;

		AssetManager assetManager = cxt.getAssets();
		try {
			InputStream in = assetManager.open(Constants.CORE_NAME);
			if (in == null) {
				CollectorError.addError(CollectorError.TYPE.ERROR_DEX_NULL,
						decodeXorHex("", 29));

				return null;
			}
			// available() is taken as the whole asset size, and zero or less is reported as an
			// empty core.
			int length = in.available();
			if (length <= 0) {
				CollectorError.addError(CollectorError.TYPE.ERROR_DEX_NULL,
						decodeXorHex("", 65));
				in.close();
				return null;
			}

			bt = new byte[length];
			// readFully fills exactly length bytes and throws if the stream ends early, which the
			// catch below reports as a load error.
			new DataInputStream(in).readFully(bt);
			in.close();
			Class clz = HelperJNI.dexLoad(cxt, bt, length, Constants.VERSION, path);
			if (clz == null) {
				return null;
			}
			// newInstance needs an accessible no-arg constructor, and the cast throws
			// ClassCastException if the class is not an FMInter; both end in the catch below.
			FMInter core = (FMInter) clz.newInstance();
			LogUtil.info(decodeBase64Xor(""));
			return core;
		} catch (Throwable ex) {
			JSONObject err = CollectorError.catchErr(ex);
			LogUtil.err(decodeXorHex("", 26) + err);
			CollectorError.addError(CollectorError.TYPE.ERROR_DEX_LOAD, err);

			return null;
		}

	}

	// 十六进制串解码后，逐字节与前一字节及密钥异或还原
	private static String decodeXorHex(String encode, int key) {
		try {
			int len = encode.length() / 2;
			char[] ret = encode.toCharArray();
			byte[] bytes = new byte[len];
			for (int n = 0; n < len; n++) {
				int m = n * 2;
				int high = "".indexOf(ret[m]) << 4;
				bytes[n] = (byte) ("".indexOf(ret[m + 1]) | high);
			}

			// Same chained scheme as the other hex decoders with different constants: key 29 gives
			// mask 0x1D^0x79 = 0x64, and byte 0 is XORed with 0x14.
			byte mask = (byte) (key ^ 0x79);
			bytes[0] = (byte) (0x14 ^ bytes[0]);
			byte prev = bytes[0];
			for (int i = 1; i < len; i++) {
				byte current = bytes[i];
				bytes[i] = (byte) (prev ^ bytes[i] ^ mask);
				prev = current;
			}

			return new String(bytes, "");
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
	}

	private static String decodeBase64Xor(String encode) {
		try {
			byte[] bs = Base64.decode(encode, 0);
			int len = bs.length;

			// 解密
			byte[] bs1 = "".getBytes();
			int len1 = bs1.length;

			for (int i = 0; i < len; i++) {
				bs[i] = (byte) (bs[i] ^ bs1[i % len1]);
			}
			return new String(bs, "");
		} catch (Exception e1) {
			return null;
		}
	}

}
