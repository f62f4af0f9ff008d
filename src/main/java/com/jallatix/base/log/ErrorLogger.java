/*
 * Logs an exception to logcat, tagged with the source class's simple name.
 */
package com.jallatix.base.log;

import android.util.Log;

public final class ErrorLogger {

	public static void log(Class<?> source, Exception e) {
		Log.e(source.getSimpleName(), String.valueOf(e), e);
	}
}
