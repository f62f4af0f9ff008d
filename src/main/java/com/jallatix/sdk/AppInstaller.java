/*
 * Reports whether an ad's app is installed, downloaded or downloading, opens or installs it
 * through the package manager, and turns package-install broadcasts into DownloadManager event 5.
 * init(Context) must run first, since every other method reads the stored application context.
 */
package com.jallatix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jallatix.base.download.DownloadTask;
import com.jallatix.sdk.download.DownloadManager;

import java.io.File;

/** The install state of an ad's app, and the package manager's part in downloads. */
public final class AppInstaller {
	private static Context context;
	private static boolean listening;

	public static void init(Context appContext) {
		context = appContext;
		// Cleared here so the call below registers a receiver for the newly given context.
		listening = false;
		init();
	}

	/** Listens, once, for installed packages: each reaches DownloadManager's observers as event 5. */
	public static void init() {
		if (listening) {
			return;
		}
		listening = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED carries the package as a package: URI, so the filter must name that
		// scheme to match.
		filter.addDataScheme("package");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				// For the data package:com.example.app the scheme-specific part is
				// com.example.app, the package name observers receive.
				DownloadManager.getInstance().notifyEvent(5, intent.getData().getSchemeSpecificPart());
			}
		}, filter, Context.RECEIVER_EXPORTED);
	}

	/** 4 installed, 3 downloaded, 2 downloading, 1 neither. */
	public static int getStatus(String packageName, String link) {
		try {
			// Throws NameNotFoundException when the app is absent, which falls through to the
			// download checks.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return 4;
		} catch (PackageManager.NameNotFoundException e) {
		}
		DownloadTask task = DownloadManager.getInstance().getTask(link);
		if (task == null) {
			return 1;
		}
		// DownloadTask moves a file to its path only when whole, so an existing file means the
		// download finished (3); a kept task without it is still running (2).
		return new File(task.getFilePath()).isFile() ? 3 : 2;
	}

	public static void openApp(String packageName) {
		// Null when the package has no launcher activity, and then nothing is started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** True when the package manager can read the file as an app. */
	public static boolean isValidApk(String path) {
		return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}

	public static void install(String packageName, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// The stored context is the application context, not an activity, so starting an activity
		// from it needs FLAG_ACTIVITY_NEW_TASK.
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
