package com.jallatix.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jallatix.sdk.download.DownloadManager;

/** Carries out an ad's action on a click. */
public final class AdLauncher {
	/** Deep-link events told to the LaunchCallback: the app opened, or the landing page instead. */
	public static final int DEEPLINK_OPENED = 1;
	public static final int DEEPLINK_LANDING_PAGE = 2;

	public interface LaunchCallback {
		Object onResult(Object obj);
	}

	private static final AdLauncher instance = new AdLauncher();

	/** The activity that shows a landing page in the app. */
	public String targetActivity;

	public static AdLauncher getInstance() {
		return instance;
	}

	/**
	 * 1 landing page (url), 2 download (link, package), 3 dial (number), 4 browser (url), 5 SMS
	 * (numbers, content), 64 deep link (openType, landingPage, package, appScheme, openUrl).
	 */
	public void launch(int action, Context context, LaunchCallback callback, String... args) {
		switch (action) {
		case 1:
			start(context, new Intent().setClassName(context, targetActivity).setData(Uri.parse(args[0])));
			break;
		case 2:
			DownloadManager.getInstance().download(args[0], args[1]);
			break;
		case 3:
			start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + args[0])));
			break;
		case 4:
			start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(args[0])));
			break;
		case 5:
			start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + args[0])).putExtra("sms_body", args[1]));
			break;
		case 64:
			String link = TextUtils.isEmpty(args[3]) ? args[4] : args[3];
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			if (!TextUtils.isEmpty(args[2])) {
				intent.setPackage(args[2]);
			}
			int event = DEEPLINK_OPENED;
			if (TextUtils.isEmpty(link) || intent.resolveActivity(context.getPackageManager()) == null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args[1]));
				event = DEEPLINK_LANDING_PAGE;
			}
			start(context, intent);
			if (callback != null) {
				callback.onResult(event);
			}
			break;
		}
	}

	private static void start(Context context, Intent intent) {
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
