/*
 * Checks the template path, where an ad with a template URL loads that template into a WebView and
 * caches the images named by cache_items. Once the page finishes, the ad passes its data in
 * through javascript:window.view calls, and the page answers through the bridge's postMessage for
 * impressions, clicks and its frame. results holds one list per ad: template flag, index, success
 * and, on failure, code:message. Several tests drive TemplateCache and ViewRegistry directly to
 * check how results and renders reach observers.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jallatix.adview.ViewRegistry;
import com.jallatix.base.web.WebViewHolder;
import com.jallatix.base.web.WebViewListener;
import com.jallatix.cache.bridge.TemplateCache;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TemplateTest extends AdTest {

	/**
	 * Takes the last javascript URL loaded, checks that it calls window.view.<action>, and parses
	 * the text between that prefix and the last two characters as JSON.
	 */
	private static JSONObject js(WebView web, String action) throws Exception {
		String url = shadowOf(web).getLastLoadedUrl();
		String prefix = "javascript:window.view." + action + "(";
		assertTrue(url, url.startsWith(prefix));
		return new JSONObject(url.substring(prefix.length(), url.length() - 2));
	}

	private static WebViewHolder.WebViewWrapper.Bridge bridge(WebView web) {
		// The object registered under WebViewHolder.BRIDGE; calling postMessage on it plays the
		// page's part.
		return (WebViewHolder.WebViewWrapper.Bridge) shadowOf(web).getJavascriptInterface(WebViewHolder.BRIDGE);
	}

	@Test
	public void flowReportsParsedAndBrokenAds() throws Exception {
		flowAd(ad(0), 300, 150, null, "image");
		JSONObject broken = ad(0);
		broken.getJSONObject("ad").remove("ext");
		flowAd(broken, 300, 150, null, "image");
		// The broken ad lacks ad.ext, so its result adds the 5001 reason.
		assertEquals(Arrays.asList(false, 3, true), results.get(0));
		assertEquals(Arrays.asList(false, 3, false, "5001:analytical de json failed"), results.get(1));
	}

	@Test
	public void templateAutoLoadAddsTheViewAndRendersThisAd() throws Exception {
		serveStubs();
		JallaTixAdCoreNativeFlow ad = flowAd(ad(0), 300, 200,
				host + "/template.html", "image");
		FrameLayout layout = window();
		// Adding the ad to a window that is then made visible starts the automatic load.
		layout.addView(ad);
		makeVisible(layout);
		waitFor(() -> listener.calls.contains("success"));
		assertEquals(Arrays.asList(true, 3, true), results.get(0));
		WebView web = (WebView) ad.getChildAt(0);
		// Inside the 300 by 200 ad the WebView is 300 by 150, keeping a 2:1 shape instead of
		// filling the slot.
		assertEquals(300, web.getLayoutParams().width);
		assertEquals(150, web.getLayoutParams().height);
		String page = shadowOf(web).getLastLoadedUrl().substring("file://".length());
		// The page is a local file with the same bytes as stubs/template.html, so the template was
		// downloaded into a cache file first.
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/template.html")), Files.readAllBytes(Paths.get(page))));

		// Robolectric doesn't finish page loads, so onPageFinished is called by hand; the idle
		// then runs the posted ready call.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file://" + page);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject ready = js(web, "ready");
		assertEquals(page, ready.getString("template"));
		assertEquals(1, ready.getJSONArray("data").length());
		// cache maps each image URL to a local path, and both files must exist.
		JSONObject cache = ready.getJSONObject("cache");
		assertTrue(new File(cache.getString(host + "/img/red.png")).isFile());
		assertTrue(new File(cache.getString(host + "/img/blue.png")).isFile());
	}

	@Test
	public void renderedTemplateShowsClicksAndAsksForItsFrame() throws Exception {
		serveStubs();
		serve("/de", 200, ads());
		JallaTixAdCoreNativeFlow ad = requestAd("style", "image_slide");
		waitFor(() -> listener.calls.contains("success"));
		// The image_slide style switches the requested format to json_native_new7.
		assertTrue(hits.get(0).contains("fmt=json_native_new7"));
		WebView web = (WebView) ad.getChildAt(0);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		FrameLayout layout = window();
		layout.addView(ad);
		makeVisible(layout);
		JSONObject ready = js(web, "ready");
		// ready carries both ads of the response.
		assertEquals(2, ready.getJSONArray("data").length());
		JSONObject slot = ready.getJSONObject("slotData");
		assertEquals("simple1", slot.getString("style"));
		assertEquals(15, slot.getInt("actionType"));
		assertEquals(300, slot.getInt("adWidth"));
		assertEquals(320, ready.getJSONObject("env").getJSONObject("sdk").getJSONObject("device")
				.getJSONObject("screenDisplay").getInt("width"));

		// Posts messages as the page would: impAd with the token fires the impression tracker, and
		// clickAd's touch x, y and time come back as clipos, space-separated, and sctime.
		bridge(web).postMessage("impAd", "{\"token\":\"tk-101\"}");
		waitFor(() -> listener.calls.contains("show") && hit("/track/imp?token=tk-101&agid=11&adid=101&sltkn=slot-1"));
		bridge(web).postMessage("clickAd",
				"{\"touchDetail\":{\"touchClientX\":\"10\",\"touchClientY\":\"20\",\"touchTime\":\"120\"}}");
		waitFor(() -> listener.calls.contains("click") && hit("/track/cli?token=tk-101&clipos=10%2020&sctime=120"));
		bridge(web).postMessage("getWebViewFrame", "{}");
		waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("setWebViewFrame"));
		// Robolectric's WebView keeps a 0x0 frame whatever its layout.
		assertEquals(web.getWidth(), js(web, "setWebViewFrame").getInt("width"));
		assertEquals(web.getHeight(), js(web, "setWebViewFrame").getInt("height"));
	}

	@Test
	public void twoAdsSharingATemplateBothLoad() throws Exception {
		serveStubs();
		// Each download reply waits until both requests have arrived, so the two ads fetch the
		// shared template at the same time.
		CountDownLatch both = new CountDownLatch(2);
		handle("/shared.html", exchange -> {
			both.countDown();
			try {
				both.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			reply(exchange, 200, Files.readAllBytes(Paths.get("stubs/template.html")));
		});
		List<JallaTixAdCoreNativeFlow> ads = new ArrayList<JallaTixAdCoreNativeFlow>();
		for (int index = 10; index <= 11; index++) {
			// Indices 10 and 11 tell the two results apart.
			ads.add(flowAd(ad(0), 300, 150, host + "/shared.html", "image", index));
		}
		// Both downloads served before the main looper runs.
		assertTrue(both.await(5, TimeUnit.SECONDS));
		Thread.sleep(500);
		waitFor(() -> results.size() == 2);
		assertTrue(results.containsAll(Arrays.asList(Arrays.asList(true, 10, true), Arrays.asList(true, 11, true))));
		// One success and one WebView child per ad, so neither ad lost its load to the other.
		assertEquals(Arrays.asList("success", "success"), listener.calls);
		assertEquals(1, ads.get(0).getChildCount());
		assertEquals(1, ads.get(1).getChildCount());
	}

	@Test
	public void templateAndCacheFailuresReachListenerAndCallback() throws Exception {
		JSONObject ad = ad(0);
		// missing.html gets a 404 and fails with 5002.
		flowAd(ad, 300, 150, host + "/missing.html", "image");
		waitFor(() -> results.size() == 1);
		serveStubs();
		// cache_items names a path the ad doesn't have, which fails as a json exception.
		flowAd(ad.put("cache_items", new JSONArray().put("ad.ext.nothing")), 300, 150, host + "/template.html", "image");
		waitFor(() -> results.size() == 2);
		ad.getJSONObject("ad").getJSONObject("ext").put("banner", host + "/img/none.png");
		// Now the path exists, but its image answers 404.
		flowAd(ad.put("cache_items", new JSONArray().put("ad.ext.banner")), 300, 150, host + "/template.html", "image");
		waitFor(() -> results.size() == 3);
		assertEquals(Arrays.asList(true, 3, false, "5002:http 404"), results.get(0));
		assertEquals(Arrays.asList(true, 3, false, "5004:json exception"), results.get(1));
		assertEquals(Arrays.asList(true, 3, false, "5004:http 404"), results.get(2));
		// The listener sees the same three failures in order, each as error code:message.
		waitFor(() -> listener.calls.size() == 3);
		assertEquals(Arrays.asList("error 5002:http 404", "error 5004:json exception", "error 5004:http 404"),
				listener.calls);
	}

	@Test
	public void sizeFitsTheRatioOrTheAdsOwnSize() throws Exception {
		serveStubs();
		JSONObject ad = ad(0).put("cache_items", new JSONArray());
		// With a 16:9 ratio and width 0, the width comes from the height: 180 × 16 / 9 = 320.
		ad.getJSONObject("ad").getJSONObject("ext").getJSONObject("native").getJSONObject("nativedata").put("ratio", "16:9");
		JallaTixAdCoreNativeFlow noWidth = flowAd(ad, 0, 180, host + "/template.html", "image");
		ad.getJSONObject("ad").getJSONObject("ext").getJSONObject("native").remove("nativedata");
		// Without nativedata the ad's own 2:1 size sets the shape, so a height of 100 gives a
		// width of 200, narrower than the 300 slot.
		JallaTixAdCoreNativeFlow noRatio = flowAd(ad, 300, 100, host + "/template.html", "image");
		waitFor(() -> noWidth.getChildCount() == 1 && noRatio.getChildCount() == 1);
		assertEquals(320, noWidth.getChildAt(0).getLayoutParams().width);
		assertEquals(180, noWidth.getChildAt(0).getLayoutParams().height);
		assertEquals(200, noRatio.getChildAt(0).getLayoutParams().width);
		assertEquals(100, noRatio.getChildAt(0).getLayoutParams().height);
	}

	@Test
	public void cacheItemsWithOnlyEmptyUrlsSucceedAtOnceAndEachResultIsDelivered() throws Exception {
		List<Object> seen = new ArrayList<Object>();
		TemplateCache.getInstance().addObserver((observable, data) -> seen.add(data.toString()));
		// Both cache items resolve to empty strings, so nothing is downloaded and a single
		// packageingSuccess with an empty url is delivered at once.
		TemplateCache.getInstance().parseCacheItems("slot-x", "/cache/t.html",
				"{\"a\":\"\",\"b\":{\"c\":\"\"},\"cache_items\":[\"a\",\"b.c\"]}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(new JSONObject().put("action", "packageingSuccess").put("token", "slot-x")
				.put("msg", "/cache/t.html").put("url", "").toString()), seen);
		// Two results from another thread, both queued before the main looper runs.
		Thread caller = new Thread(() -> {
			// Both results are queued before the looper runs, and each is delivered on its own.
			TemplateCache.getInstance().parseCacheItems("slot-y", "/cache/t.html", "{\"cache_items\":[]}");
			TemplateCache.getInstance().parseCacheItems("slot-z", "/cache/t.html", "[]");
		});
		caller.start();
		caller.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, seen.size());
	}

	@Test
	public void carouselRendersWithAction79AndASlotWithoutWebViewIsDropped() throws Exception {
		// Binds slot-c and creates its WebView, so only slot-c has a view to render into.
		WebViewHolder.WebViewWrapper wrapper = ViewRegistry.get("slot-c").bind(new WebViewListener() {
			public void onLoadFinished() {}
			public void onMessage(String type, String message) {}
		});
		wrapper.create(app);
		JSONArray data = new JSONArray().put(new JSONObject());
		// Given action type 15, yet the carousel call carries 79.
		TemplateCache.getInstance().renderCarousel("slot-c", "t", data, "slot-c", "tok", 8, 15, 300, 150, 0, 0, "simple1");
		// slot-none has no WebView, so its render is dropped and the carousel call stays the last
		// URL loaded.
		TemplateCache.getInstance().renderAd("slot-none", "t", data, "slot-none", "tok", 8, 15, 300, 150, 0, 0, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(79, js(wrapper.getWebView(), "carousel").getJSONObject("slotData").getInt("actionType"));
	}
}
