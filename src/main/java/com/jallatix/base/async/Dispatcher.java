package com.jallatix.base.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, where observers may touch views: at once when called there, else
 * posted.
 */
public final class Dispatcher {

	public static void dispatch(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
