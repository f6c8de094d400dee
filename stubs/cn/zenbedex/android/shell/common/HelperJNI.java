// Stand-in for the native helper library behind HelperJNI (native code that no package serves).
// n1 reports the native side; dexLoad turns the core asset into the core class. The real library
// defines the core from the asset's bytes; this JVM cannot define dex code, so the asset names the
// class of this build that plays the core (cn.zenbedex.android.shell.core.FMCore, also a stand-in).
package cn.zenbedex.android.shell.common;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public final class HelperJNI {

	public static String n1() {
		return System.getProperty("os.arch");
	}

	public static Class dexLoad(Context cxt, byte[] core, int length, String version, String path)
			throws ClassNotFoundException {
		return Class.forName(new String(core, 0, length, StandardCharsets.UTF_8).trim());
	}
}
