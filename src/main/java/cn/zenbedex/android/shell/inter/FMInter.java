package cn.zenbedex.android.shell.inter;

import android.content.Context;

/**
 * The core that DexLoader loads from the asset: it builds the black box.
 */
public interface FMInter {

	String onEvent(Context context, String environment);
}
