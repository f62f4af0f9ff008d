/*
 * Base for Robolectric tests of the ad SDK. Before each test it starts the SDK and a local
 * HttpServer on a free port, and points both the ad-request URL property and the HTTP proxy at it,
 * so the SDK's plain-HTTP requests, stats hits included, reach this server. Every registered
 * handler records its request URI in hits. Subclasses register responses with serve or handle,
 * build ads with requestAd or flowAd, and poll with waitFor while the main looper is drained. The
 * Listener records each callback as a short string for assertions.
 */
package com.jallatix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the SDK started, an HTTP server on 127.0.0.1 that plays the ad server
 * (jallatix.de.url) and, as the HTTP proxy, the stats address, and a public listener.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTest {
	/**
	 * requestAd registers it as both native and status listener; flowAd registers it only as the
	 * native listener.
	 */
	protected final Listener listener = new Listener();
	/**
	 * One copy of each list a flow ad's callback delivered, in arrival order.
	 */
	protected final List<List<Object>> results = Collections.synchronizedList(new ArrayList<List<Object>>());
	/**
	 * Appended from the server's pool threads, hence the synchronized list.
	 */
	protected final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	protected Application app;
	protected HttpServer server;
	protected String host;

	/**
	 * Each method appends a tag, e.g. onJallaTixNativeError("timeout") records "error timeout";
	 * updateAdStatus keeps only the status, not cid.
	 */
	public static class Listener {
		public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		public void onJallaTixNativeSuccess() { calls.add("success"); }
		public void onJallaTixNativeShow() { calls.add("show"); }
		public void onJallaTixNativeClick() { calls.add("click"); }
		public void onJallaTixNativeError(String reason) { calls.add("error " + reason); }
		public void onJallaTixContentSuccess() { calls.add("content"); }
		public void onJallaTixContentFailed(String reason) { calls.add("contentFailed " + reason); }
		public void updateAdStatus(int cid, int status) { calls.add("status " + status); }
	}

	@Before
	public void startSdk() throws IOException {
		app = RuntimeEnvironment.getApplication();
		JallaTixCoreManager.init(app);
		// The static last-request time outlives a test in the same JVM; zeroing it keeps an
		// earlier test's request time out of this one.
		JallaTixCoreManager.lastDeTime = 0;
		// Port 0 lets the system pick a free port; backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a slow handler run without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
		// Contexts match by longest path prefix, so any path without its own context gets 404 with
		// no body.
		serve("/", 404, "");
		// RequestSender reads this property on each send, so ad requests go to this server's /de
		// path.
		System.setProperty("jallatix.de.url", host + "/de");
		// With the proxy set, HttpURLConnection routes plain-HTTP requests to other hosts, such as
		// the stats address, through this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** The stand-in's ad response, pointed at this test's server. */
	protected JSONObject ads() throws Exception {
		// Every {{host}} in the JSON becomes this server's base URL, so the ad's links point back
		// here.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/ads.json")), StandardCharsets.UTF_8)
				.replace("{{host}}", host));
	}

	protected void handle(String path, HttpHandler handler) {
		// Records the URI before delegating, so a request is counted even when its handler throws.
		server.createContext(path, exchange -> {
			hits.add(exchange.getRequestURI().toString());
			handler.handle(exchange);
		});
	}

	protected void serve(String path, int status, Object body) {
		// A byte[] body goes out unchanged, anything else as its toString in UTF-8; a JSONObject
		// becomes its JSON text.
		handle(path, exchange -> reply(exchange, status,
				body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** The stand-in's template and images. */
	protected void serveStubs() throws IOException {
		serve("/template.html", 200, Files.readAllBytes(Paths.get("stubs/template.html")));
		for (String image : new String[] {"red", "green", "blue"}) {
			serve("/img/" + image + ".png", 200, Files.readAllBytes(Paths.get("stubs/" + image + ".png")));
		}
	}

	protected static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
		// serve("/", 404, "") thus sends an empty 404.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A data-only ad for the slot "slot-1", 300x150, with these options. */
	protected JallaTixAdCoreNativeFlow requestAd(Object... options) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Options are key, value pairs: ("a", 1, "b", true) gives {a=1, b=true}. An odd count
		// throws on the missing value.
		for (int i = 0; i < options.length; i += 2) {
			map.put((String) options[i], options[i + 1]);
		}
		JallaTixAdCoreNativeFlow ad = new JallaTixAdCoreNativeFlow(app, "slot-1", 300, 150, map, null, 0,
				new String[] {"sport"}, 0, new HashMap<String, Object>());
		ad.setJallaTixAdNativeListener(listener);
		ad.setJallaTixAdStatusListener(listener);
		return ad;
	}

	/** A flow ad for the slot "slot-1", index 3, auto-loading the template when one is given. */
	protected JallaTixAdCoreNativeFlow flowAd(JSONObject ad, int width, int height, String template, String style)
			throws Exception {
		return flowAd(ad, width, height, template, style, 3);
	}

	protected JallaTixAdCoreNativeFlow flowAd(JSONObject ad, int width, int height, String template, String style,
			int index) throws Exception {
		// template != null is passed as the auto-load flag. Each callback list is copied, so later
		// changes to the caller's list leave the recorded one alone.
		JallaTixAdCoreNativeFlow flow = new JallaTixAdCoreNativeFlow(app, "slot-1", width, height, ad.toString(),
				template, template != null, index, 0, 0, 0, result -> results.add(new ArrayList<Object>(result)), false,
				ads().getJSONArray("data"), style);
		flow.setJallaTixAdNativeListener(listener);
		return flow;
	}

	/** A layout in a shown activity's window. */
	protected static FrameLayout window() {
		// setupActivity takes the activity through create, start and resume, so the layout sits in
		// a live window.
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		return layout;
	}

	/** Robolectric keeps a window's visibility GONE: the window manager's part is played here. */
	protected static void makeVisible(View view) {
		// Sent from the root so every view in the window gets the change; idle then runs any work
		// it posted.
		view.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected JSONObject ad(int index) throws Exception {
		return ads().getJSONArray("data").getJSONObject(index);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of about 10 ms each, plus idle time; idle runs main-looper work such as
		// results that Dispatcher posted from background threads.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test when the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * True when any recorded request URI contains part as a substring.
	 */
	protected boolean hit(String part) {
		// Iterating a synchronized list, here by stream, needs the list's own lock held to avoid
		// concurrent changes from handler threads.
		synchronized (hits) {
			return hits.stream().anyMatch(h -> h.contains(part));
		}
	}
}
