package com.jallatix.base.async;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread, where observers may touch views. */
public final class Dispatcher {

	public static void dispatch(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
