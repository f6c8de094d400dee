package cn.zenbedex.android.shell.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the errors met while the core is loaded, so FMAgent can report them.
 */
public final class CollectorError {

	public enum TYPE {
		ERROR_DEX_NULL, ERROR_DEX_LOAD
	}

	private static final List<JSONObject> errors = new ArrayList<JSONObject>();

	public static JSONObject catchErr(Throwable ex) {
		JSONObject err = new JSONObject();
		try {
			err.put("class", ex.getClass().getName());
			err.put("message", String.valueOf(ex.getMessage()));
			StackTraceElement[] trace = ex.getStackTrace();
			if (trace.length > 0) {
				err.put("at", trace[0].toString());
			}
		} catch (JSONException e) {
			// put fails only on a null name
		}
		return err;
	}

	public static synchronized void addError(TYPE type, String msg) {
		JSONObject err = new JSONObject();
		try {
			err.put("message", String.valueOf(msg));
		} catch (JSONException e) {
			// put fails only on a null name
		}
		addError(type, err);
	}

	public static synchronized void addError(TYPE type, JSONObject err) {
		try {
			err.put("type", type.name());
		} catch (JSONException e) {
			// put fails only on a null name
		}
		errors.add(err);
	}

	public static synchronized String lastError() {
		return errors.isEmpty() ? null : errors.get(errors.size() - 1).toString();
	}
}
