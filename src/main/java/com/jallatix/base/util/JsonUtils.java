/*
 * Wraps a map as a JSONObject, keeping its keys and values.
 */
package com.jallatix.base.util;

import java.util.HashMap;

import org.json.JSONObject;

public final class JsonUtils {

	public static JSONObject toJson(HashMap<String, Object> map) {
		return new JSONObject(map);
	}
}
