/*
 * Checks the agent's initialization arguments against the running context and process. The
 * constructor caches the current process name, validateParams refreshes it and throws FMException
 * at the first rule that fails, and isCurrentProcess compares the cached name with the package
 * name and the application's declared process name. Error texts come from private decoders.
 */
package cn.zenbedex.android.shell.common;

import android.content.Context;
import android.util.Base64;

import cn.zenbedex.android.shell.FMAgent;
import cn.zenbedex.android.shell.exception.FMException;

public final class EnvironmentValidator {

	/**
	 * Set in the constructor and refreshed by validateParams; isCurrentProcess reads the latest
	 * value.
	 */
	private String processName;
	private Context context;

	public EnvironmentValidator(Context context) {
		this.context = context;
		processName = DeviceInfo.getCurrentProcessName(context);
	}

	public final void validateParams(String environment, String appKey,
			String appVersion, String trustProcess) throws FMException {

		if (context == null) {
			throw new FMException(decodeBase64Xor(""));
		}

		// An environment is needed only when appKey is null, and then it must equal the production
		// or sandbox constant; the message includes the value given. With a non-null appKey any
		// environment passes, even null.
		if (appKey == null && (environment == null
				|| !environment.equals(FMAgent.ENV_PRODUCTION)
				&& !environment.equals(FMAgent.ENV_SANDBOX))) {
			throw new FMException(decodeXorHex("", 70)
					+ environment
					+ decodeXorHex("", 73));
		}

		// appVersion must be non-null and non-empty.
		if (appVersion == null || appVersion.length() == 0) {
			throw new FMException(decodeBase64Xor(""));
		}

		processName = DeviceInfo.getCurrentProcessName(context);
		// A null trustProcess skips this check; otherwise the current process name must match it
		// exactly, and the message names both.
		if (trustProcess != null) {
			if (!processName.equals(trustProcess)) {
				throw new FMException(decodeBase64Xor("")
						+ processName
						+ decodeBase64Xor("")
						+ trustProcess
						+ decodeBase64Xor(""));
			}
		}
	}

	public final boolean isCurrentProcess(String localProcess) {
		String packageName = context.getPackageName();
		String appProcessName = context.getApplicationInfo().processName;
		boolean flag;
		// Any non-null localProcess returns true without checks; for null, the cached name must
		// equal either the package name or the manifest process name.
		if (localProcess != null) {
			flag = true;
		} else {
			flag = processName.equals(packageName)
					|| processName.equals(appProcessName);
		}
		return flag;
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
		    for (int n = 0; n < len; n++) {
		       int m = n*2;
		       int g = m + 1;
		    
		       b0 = (byte) (keys.indexOf(ret[m]) << 4);
		       b1 = (byte) (keys.indexOf(ret[g]));
		       bytes[n] = (byte) (b0 | b1);
		    }
	    
			// Key 70 gives mask 0x46^0x4C = 0x0A, and byte 0 is XORed with 0x30 before the chain
			// starts.
			byte ll = (byte) (key ^ 0x4c);
			int len2 = bytes.length;
			// 过第一位
			bytes[0] = (byte) (0x30 ^ bytes[0]);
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
			byte[] bs1="".getBytes();
			int len1=bs1.length;

			for(int i=0;i<len;i++){
				bs[i]=(byte) (bs[i]^bs1[i%len1]);
			}
			return new String(bs,"");
    	} catch (Exception e) {
    		return null;
    	}
    }
    
}
