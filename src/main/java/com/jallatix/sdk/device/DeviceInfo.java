package com.jallatix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.jallatix.sdk.store.LocalStore;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The device's and the app's values, read afresh on each call, under the keys that the URL macros
 * ({#dev.key#}) and the template's env use. A value the device can't give is absent.
 */
public final class DeviceInfo {
	private static final String SDK_VERSION = "1.0.0";
	private static final DeviceInfo instance = new DeviceInfo();
	private static Context context;

	public static void init(Context appContext) {
		context = appContext;
	}

	public static DeviceInfo getInstance() {
		return instance;
	}

	/** A key made on this device the first time it is asked for, and kept in LocalStore. */
	public static String getKey(int index) {
		return stored("key_" + index);
	}

	public Object get(String key) {
		return getParams().get(key);
	}

	public Map<String, Object> getAll() {
		return getParams();
	}

	public Map<String, Object> getParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		params.put("sw", metrics.widthPixels);
		params.put("sh", metrics.heightPixels);
		params.put("scr", metrics.widthPixels + "x" + metrics.heightPixels);
		params.put("density", metrics.density);
		params.put("orientation", context.getResources().getConfiguration().orientation);
		params.put("sd_avail", freeMegabytes(Environment.getExternalStorageDirectory()));
		params.put("sys_avail", freeMegabytes(Environment.getDataDirectory()));
		params.put("osv", Build.VERSION.RELEASE);
		params.put("devt", Build.MODEL);
		params.put("language", Locale.getDefault().getLanguage());
		params.put("tzone", TimeZone.getDefault().getID());
		params.put("time", System.currentTimeMillis());
		params.put("appn", context.getPackageName());
		params.put("pf", "android");
		params.put("sdkv", SDK_VERSION);
		params.put("uid", stored("uid"));
		return params;
	}

	private static int freeMegabytes(File dir) {
		return (int) (dir.getUsableSpace() / (1024 * 1024));
	}

	private static String stored(String name) {
		String value = LocalStore.getString(name, "");
		if (value.isEmpty()) {
			value = UUID.randomUUID().toString();
			LocalStore.putString(name, value);
		}
		return value;
	}
}
