package com.jallatix.android;

import android.content.Context;

import com.jallatix.cache.storage.CacheDirs;
import com.jallatix.sdk.AppInstaller;
import com.jallatix.sdk.device.DeviceInfo;
import com.jallatix.sdk.store.LocalStore;

/** The SDK's start: the app calls init once, before it makes an ad. */
public final class JallaTixCoreManager {
	/** When the last ad request went out, shared by all ads. */
	static long lastDeTime = 0;

	public static void init(Context context) {
		Context appContext = context.getApplicationContext();
		LocalStore.init(appContext);
		CacheDirs.init(appContext);
		DeviceInfo.init(appContext);
		AppInstaller.init(appContext);
	}
}
