package cn.zenbedex.android.shell.settings;

public final class Constants {

	public static final String CORE_NAME = "fmcore.bin";

	public static final String VERSION = "1.0";
}
