package com.jallatix.cache.bridge;

import android.os.Handler;
import android.os.Looper;

/** The main thread, on which TemplateCache drives the web views. */
final class MainThread {
	static Handler getHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
