/*
 * Checks what follows once an ad is shown and clicked. This covers the impression and click
 * trackers, the landing activity, and the dial, view and SMS intents. It also follows the download
 * action through its confirmation dialog, status updates, install and launch. shownAd attaches
 * each ad to a window and makes it visible before any click, because a click on an ad not yet
 * shown is ignored. started and click run the main looper so posted work can start activities, and
 * statuses keeps only the status updates from the listener's calls.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import com.jallatix.sdk.device.DeviceInfo;
import com.jallatix.sdk.download.DownloadManager;
import com.jallatix.sdk.store.LocalStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShowClickTest extends AdTest {
	/**
	 * Package of the downloaded app, used to fake its installation and its launcher activity.
	 */
	private static final String GAME = "com.example.game";

	/** A flow ad without template, attached to a shown window. */
	private JallaTixAdCoreNativeFlow shownAd(JSONObject ad) throws Exception {
		JallaTixAdCoreNativeFlow flow = flowAd(ad, 300, 150, null, "image");
		// The status listener receives the download updates that statuses reads.
		flow.setJallaTixAdStatusListener(listener);
		FrameLayout layout = window();
		flow.attachToView(layout);
		// Visibility comes after attachment; the ad counts as shown only on a visible window.
		makeVisible(layout);
		return flow;
	}

	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		// The shadow hands out each started intent once, so this returns null if nothing new was
		// started.
		return shadowOf(app).getNextStartedActivity();
	}

	/** A click on a new shown instance of that ad. */
	private void click(JSONObject ad) throws Exception {
		shownAd(ad).handleClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> statuses() {
		// Locks the call list while streaming it, because callbacks may add to it from other
		// threads.
		synchronized (listener.calls) {
			return listener.calls.stream().filter(c -> c.startsWith("status")).collect(Collectors.toList());
		}
	}

	@Test
	public void showSendsImpressionsWithTheirMacros() throws Exception {
		shownAd(ad(0));
		// The impression URL ends with the device's uid, so the uid macro has been filled in.
		waitFor(() -> listener.calls.contains("show")
				&& hit("/track/imp?token=tk-101&agid=11&adid=101&sltkn=slot-1&uid=" + DeviceInfo.getInstance().get("uid")));
	}

	@Test
	public void clickSendsTrackersAndOpensTheLandingPage() throws Exception {
		shownAd(ad(0)).handleClick();
		Intent intent = started();
		assertEquals(JallaTixActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(host + "/landing/101", intent.getDataString());
		waitFor(() -> listener.calls.contains("click") && hit("/track/cli?token=tk-101"));
	}

	@Test
	public void clicksBeforeShowWithinASecondOrOnADataOnlyViewAreIgnored() throws Exception {
		JallaTixAdCoreNativeFlow ad = flowAd(ad(0), 300, 150, null, "image");
		ad.handleClick();
		FrameLayout layout = window();
		ad.attachToView(layout);
		makeVisible(layout);
		// After the wait, the first click below is the one that reaches the listener.
		Thread.sleep(1000);
		layout.performClick();
		layout.performClick();
		serve("/de", 200, ads());
		JallaTixAdCoreNativeFlow dataOnly = requestAd("disableToLoad", true);
		waitFor(() -> listener.calls.contains("content"));
		FrameLayout other = window();
		dataOnly.attachToView(other);
		makeVisible(other);
		other.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Collections.frequency(listener.calls, "click"));
	}

	@Test
	public void clickActionsStartTheirIntents() throws Exception {
		// Each case holds an act code, the expected intent action and the expected data; codes 4
		// and 64 both view the number, and only code 5 carries an SMS body.
		String[][] cases = {{"3", Intent.ACTION_DIAL, "tel:10086"}, {"4", Intent.ACTION_VIEW, "10086"},
				{"5", Intent.ACTION_SENDTO, "smsto:10086"}, {"64", Intent.ACTION_VIEW, "10086"}};
		for (String[] c : cases) {
			JSONObject ad = ad(0);
			ad.getJSONObject("gp").put("act", Integer.parseInt(c[0]));
			// lpg and smsnumbers both hold the number, so every action finds its target.
			ad.getJSONObject("ad").put("lpg", "10086").getJSONObject("ext").put("smsnumbers", "10086").put("smscontent", "hi");
			shownAd(ad).handleClick();
			Intent intent = started();
			assertEquals(c[0], c[1], intent.getAction());
			assertEquals(c[0], c[2], intent.getDataString());
			assertEquals(c[0].equals("5") ? "hi" : null, intent.getStringExtra("sms_body"));
		}
		// Checked once after the loop: a deeplink report for ad 101.
		waitFor(() -> hit("ver=DEEPLINK&event=2&token=tk-101&agid=11&adid=101&sltkn=slot-1"));
	}

	@Test
	public void downloadAdConfirmsThenDownloadsAndReportsItsStatus() throws Exception {
		serve("/files/game.apk", 200, "apk");
		shownAd(ad(1)).handleClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The download starts only after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> statuses().size() == 3);
		// Exactly three status updates arrive, in this order.
		assertEquals(Arrays.asList("status 1", "status 2", "status 3"), statuses());
		assertTrue(listener.calls.contains("click"));
		assertTrue(DownloadManager.getInstance().getTask(host + "/files/game.apk").getFilePath().endsWith(".apk"));
		waitFor(() -> hit("ver=MFC&event=2&token=tk-102&&agid=12&adid=102&sltkn=slot-1"));
	}

	@Test
	public void appSettingForcesTheConfirmationWithTheCallersLayoutAndButtons() throws Exception {
		serve("/files/game.apk", 200, "apk");
		// The app-wide setting of 1 outweighs the ad's own downbtn of 0, so the dialog appears
		// even though the ad asks for none.
		LocalStore.putInt("downbtn", 1);
		JSONObject game = ad(1);
		game.getJSONObject("ad").getJSONObject("ext").put("downbtn", 0);
		FrameLayout layout = window();
		// This constructor takes the ad as a JSON string plus a layout and the ids text1 and
		// text2; the test later confirms by clicking the text1 view inside the dialog.
		JallaTixAdCoreNativeFlow ad = new JallaTixAdCoreNativeFlow(layout.getContext(), "slot-1", 300, 150,
				game.toString(), null, false, 3, android.R.layout.simple_list_item_2, android.R.id.text1,
				android.R.id.text2, null, false, ads().getJSONArray("data"), "image");
		ad.setJallaTixAdStatusListener(listener);
		// A second ad made afterwards, so the test can tell whether the dialog uses this ad's
		// activity or the newest ad's.
		flowAd(ad(0), 300, 150, null, "image");
		ad.attachToView(layout);
		makeVisible(layout);
		ad.handleClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog belongs to this ad's activity, not to the ad made after it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(layout.getContext(), ((ContextWrapper) dialog.getContext()).getBaseContext());
		dialog.getWindow().findViewById(android.R.id.text1).performClick();
		waitFor(() -> statuses().contains("status 3"));
	}

	@Test
	public void downloadingFailedDownloadedAndInstalledApps() throws Exception {
		// Holds the download's response until released, so the second click lands while the
		// download is still running.
		CountDownLatch release = new CountDownLatch(1);
		handle("/files/game.apk", exchange -> {
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			reply(exchange, 200, "apk".getBytes());
		});
		List<Integer> events = new ArrayList<Integer>();
		// Records each download event's action code for the check after the launch.
		DownloadManager.getInstance().addObserver((o, data) -> events.add(((JSONObject) data).optInt("action")));
		JSONObject game = ad(1);
		game.getJSONObject("ad").getJSONObject("ext").put("downbtn", 0);
		click(game);
		waitFor(() -> statuses().contains("status 2"));
		click(game);
		// A click during the download shows this toast instead of starting another download.
		assertEquals("应用正在下载中...", ShadowToast.getTextOfLatestToast());
		release.countDown();
		waitFor(() -> statuses().contains("status 3"));
		click(game);
		String path = DownloadManager.getInstance().getTask(host + "/files/game.apk").getFilePath();
		// Registers package info for the downloaded file, so the next click treats it as an
		// installable archive and starts the install intent.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, new PackageInfo());
		click(game);
		Intent install = started();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new java.io.File(path)), install.getData());

		PackageInfo installed = new PackageInfo();
		installed.packageName = GAME;
		// Installing the package, giving it a launcher activity and broadcasting PACKAGE_ADDED
		// moves the ad to status 4; the next click then launches the app's main activity.
		shadowOf(app.getPackageManager()).installPackage(installed);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = GAME;
		launcher.activityInfo.name = GAME + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), launcher);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
		waitFor(() -> statuses().contains("status 4"));
		click(game);
		assertEquals(GAME + ".Main", started().getComponent().getClassName());
		// containsAll ignores order and repeats; the events list is printed if it fails.
		assertTrue(events.toString(), events.containsAll(Arrays.asList(1, 3, 71, 21, 5)));

		serve("/files/none.apk", 404, "");
		// A 404 download under a new package name ends in status 0.
		game.getJSONObject("ad").put("lpg", host + "/files/none.apk").getJSONObject("ext").put("pack", "com.example.none");
		click(game);
		waitFor(() -> statuses().contains("status 0"));
	}

	@Test
	public void detachRemovesTheViewAndStopsStatusUpdates() throws Exception {
		JallaTixAdCoreNativeFlow ad = shownAd(ad(1));
		// After detach, a download event for the game reaches no listener, so the only recorded
		// call is the earlier show.
		ad.detachFromView();
		DownloadManager.getInstance().notifyEvent(3, GAME);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ad.getParent());
		assertEquals(Collections.singletonList("show"), listener.calls);
	}
}
