package com.jallatix.sdk.info;

import android.content.Context;

import com.jallatix.sdk.store.LocalStore;

/**
 * The app's and the slots' settings, read from LocalStore. Without a stored value: no publisher
 * id, the download button not forced, every slot on, and a 30 s interval.
 */
public final class AppUtils {

	public static String getPublisherId(Context context) {
		return LocalStore.getString("pid", "");
	}

	public static boolean isDownloadButtonEnabled(Context context) {
		return LocalStore.getInt("downbtn", 0) == 1;
	}

	public static boolean isSlotEnabled(String slotToken) {
		return LocalStore.getInt("slot_" + slotToken, 1) == 1;
	}

	public static int getIntervalTime(String slotToken) {
		return LocalStore.getInt("interval_" + slotToken, 30);
	}
}
