package cn.zenbedex.android.shell.settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Constants {

	public static final String CORE_NAME = "fmcore.bin";

	public static final String VERSION = "1.0";

	private static Properties settings;

	/**
	 * A value the code hides (it decodes to nothing in this build): the system property of that
	 * name, else shell.properties beside this class.
	 */
	public static String setting(String key) {
		String value = System.getProperty(key);
		return value != null ? value : settings().getProperty(key);
	}

	/** shell.properties, read once. */
	private static synchronized Properties settings() {
		if (settings == null) {
			settings = load(Constants.class, "shell.properties");
		}
		return settings;
	}

	/** The settings file of that name beside owner; empty where there is none. */
	public static Properties load(Class<?> owner, String name) {
		Properties properties = new Properties();
		try (InputStream in = owner.getResourceAsStream(name)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			// no settings from the file
		}
		return properties;
	}
}
