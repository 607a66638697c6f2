package com.prilador.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the parsers that HttpUtil hands an answer's body to. A missing key gives 0, the default
 * or ""; a present value of the wrong kind throws JSONException.
 */
public abstract class JsonParser<T> {

	public abstract Object parseInBackgroud(Object json);

	protected int getIntegerValue(JSONObject obj, String key) throws JSONException {
		return getIntegerValue(obj, key, 0);
	}

	protected int getIntegerValue(JSONObject obj, String key, int defaultValue) throws JSONException {
		return obj.has(key) ? obj.getInt(key) : defaultValue;
	}

	protected long getLongValue(JSONObject obj, String key, long defaultValue) throws JSONException {
		return obj.has(key) ? obj.getLong(key) : defaultValue;
	}

	protected String getStringValue(JSONObject obj, String key) throws JSONException {
		return obj.has(key) ? obj.getString(key) : "";
	}
}
