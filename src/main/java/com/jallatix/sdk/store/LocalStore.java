package com.jallatix.sdk.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and small records, kept in the app's SharedPreferences. JallaTixCoreManager
 * hands it the application context before any ad is made.
 */
public final class LocalStore {
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getSharedPreferences("jallatix", Context.MODE_PRIVATE);
	}

	public static void putString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public static void putInt(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	public static String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public static int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
}
