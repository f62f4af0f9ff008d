package com.jallatix.sdk.info;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/** The ad request's parameters, built into a URL-encoded query string. */
public final class DeParamsHolder {
	private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

	public void put(String key, Object value) {
		params.put(key, value);
	}

	public void putParams(Map<String, Object> values) {
		params.putAll(values);
	}

	/** The prefix followed by key=value pairs joined with '&'. */
	public String build(String prefix) {
		StringBuilder query = new StringBuilder(prefix);
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (query.length() > prefix.length()) {
				query.append('&');
			}
			query.append(Uri.encode(entry.getKey())).append('=')
					.append(Uri.encode(String.valueOf(entry.getValue())));
		}
		return query.toString();
	}
}
