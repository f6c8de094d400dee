package com.lorritor.ulog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one log entry: an event, its level, and name/value pairs.
 */
public class LogBeanFactory {

    public static JSONObject getBodyBean(String event, LogEnum.LogLevel level, String... pairs) {
        JSONObject bean = new JSONObject();
        try {
            bean.put("event", event);
            bean.put("level", level.name());
            bean.put("time", System.currentTimeMillis());
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                bean.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // put fails only on a null name
        }
        return bean;
    }
}
