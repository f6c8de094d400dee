/*
 * Gives the host one synchronized way to get the device fingerprint. init stores the environment
 * name, and onEvent first checks it with EnvironmentValidator. On first use onEvent loads the core
 * from DexLoader and caches it in a static field, then asks the core for the result. A failed load
 * throws FMException carrying the last error CollectorError recorded.
 */
package cn.zenbedex.android.shell;

import android.content.Context;

import cn.zenbedex.android.shell.common.CollectorError;
import cn.zenbedex.android.shell.common.DexLoader;
import cn.zenbedex.android.shell.common.EnvironmentValidator;
import cn.zenbedex.android.shell.exception.FMException;
import cn.zenbedex.android.shell.inter.FMInter;
import cn.zenbedex.android.shell.settings.Constants;

/**
 * Entry of the device fingerprint: init picks the environment, onEvent gives the black box.
 */
public final class FMAgent {

	public static final String ENV_PRODUCTION = "product";
	public static final String ENV_SANDBOX = "sandbox";

	private static String environment = ENV_PRODUCTION;
	private static FMInter core;

	public static synchronized void init(Context context, String env) {
		environment = env;
	}

	public static synchronized String onEvent(Context context) throws FMException {
		new EnvironmentValidator(context).validateParams(environment, null, Constants.VERSION, null);
		// A null core means no load has worked yet, so a failed load is tried again on the next
		// call.
		if (core == null) {
			core = DexLoader.loadDex(context);
			if (core == null) {
				throw new FMException(CollectorError.lastError());
			}
		}
		return core.onEvent(context, environment);
	}
}
