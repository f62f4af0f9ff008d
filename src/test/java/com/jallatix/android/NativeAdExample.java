/*
 * Drives one native ad from request to landing page under Robolectric and prints each step instead
 * of asserting anything. It initialises the core manager, requests a data-only ad and polls the
 * main looper until content arrives. It then attaches the ad to a layout, makes the window visible
 * and clicks. Finally it builds the landing activity from the intent the click queued. The click
 * comes only after the ad sits in a visible window, and the landing activity can only be built
 * once that intent exists.
 */
package com.jallatix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part, against the stand-in ad server (see the README): a data-only ad, its content,
 * the show, the click and the landing page that the click starts. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdExample {

	/**
	 * Prints each callback as it arrives, so the console shows the order of show, click, error and
	 * content events.
	 */
	public static class Listener {
		public void onJallaTixNativeShow() { System.out.println("listener: show"); }
		public void onJallaTixNativeClick() { System.out.println("listener: click"); }
		public void onJallaTixNativeError(String reason) { System.out.println("listener: error " + reason); }
		public void onJallaTixContentSuccess() { System.out.println("listener: content"); }
		public void onJallaTixContentFailed(String reason) { System.out.println("listener: content failed " + reason); }
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		JallaTixCoreManager.init(activity);
		HashMap<String, Object> options = new HashMap<String, Object>();
		// Makes this a data-only ad, whose result is read back through getContent rather than
		// drawn.
		options.put("disableToLoad", true);
		JallaTixAdCoreNativeFlow ad = new JallaTixAdCoreNativeFlow(activity, "slot-1", 300, 150, options, null, 0,
				null, 0, null);
		ad.setJallaTixAdNativeListener(new Listener());
		// Polls at most 500 rounds of 10 ms, about five seconds, running queued main-looper tasks
		// each round so posted callbacks can deliver the content; stops early once getContent is
		// non-empty.
		for (int i = 0; i < 500 && ad.getContent().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("content: " + ad.getContent());

		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		ad.attachToView(layout);
		// Robolectric keeps the window's visibility GONE: the window manager's part is played here.
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs after the idle has processed the visibility change; the second idle then lets the
		// click's posted work start the landing activity.
		ad.handleClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The shadow returns null if nothing was started, and the next line would then throw.
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("started: " + started.getComponent().getClassName() + " " + started.getDataString());
		Activity landing = Robolectric.buildActivity(JallaTixActivity.class, started).setup().get();
		// Casts the first child of the content frame to WebView, so the landing activity must use
		// a WebView as its content view; the shadow records the URL it loaded.
		WebView page = (WebView) ((ViewGroup) landing.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("landing page: " + landing.getClass().getSimpleName() + " loads "
				+ shadowOf(page).getLastLoadedUrl());
		// Gives background requests a second before the test ends.
		Thread.sleep(1000);
	}
}
