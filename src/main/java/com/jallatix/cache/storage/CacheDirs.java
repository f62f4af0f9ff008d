package com.jallatix.cache.storage;

import android.content.Context;

import java.io.File;

/** The app's cache folders, each ending with a separator so that a file name can follow. */
public final class CacheDirs {
	private static final CacheDirs instance = new CacheDirs();
	private static Context context;

	public static void init(Context appContext) {
		context = appContext;
	}

	public static CacheDirs getInstance() {
		return instance;
	}

	/** The external cache folder, or the internal one where there is none. */
	public String getExternalDir() {
		File dir = context.getExternalCacheDir();
		return dir == null ? getInternalDir() : dir.getAbsolutePath() + File.separator;
	}

	public String getInternalDir() {
		return context.getCacheDir().getAbsolutePath() + File.separator;
	}
}
