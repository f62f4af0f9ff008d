/*
 * Checks the ad request path against the test server set up through serve and handle. It covers
 * the query parameters a request carries, the content handed back to the app, and how each kind of
 * failure reaches the listener. It also checks the error reports sent afterwards and the checks
 * that stop a request from being sent at all. Requests and callbacks run off the test thread, so
 * each test records server hits in hits and listener calls in listener.calls and waits on them
 * with waitFor.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

import com.jallatix.sdk.store.LocalStore;

import org.json.JSONObject;

import org.junit.Test;

public class NativeAdRequestTest extends AdTest {

	@Test
	public void requestReachesServerAndContentReachesApp() throws Exception {
		serve("/de", 200, ads());
		JallaTixAdCoreNativeFlow ad = requestAd("disableToLoad", true);
		waitFor(() -> listener.calls.contains("content"));
		String request = hits.get(0);
		assertTrue(request, request.startsWith("/de?"));
		// Each parameter is matched as a substring, so their order in the query doesn't matter;
		// tag holds a URL-encoded JSON object.
		for (String param : new String[] {"sltken=slot-1", "w=300", "h=150", "fmt=json_native", "nst=image",
				"admc=1", "cot=36", "actionType=15", "tag=%7B%22adcat%22%3A%7B%22positive%22%3A%5B%22sport%22%5D%7D%7D"}) {
			assertTrue(param + " in " + request, request.contains(param));
		}
		HashMap<String, Object> content = ad.getContent();
		assertEquals("Red Shoes", content.get("title"));
		assertEquals(host + "/img/red.png", content.get("image"));
		// The id comes back as an Integer, so it is compared with a boxed 101, not with a string.
		assertEquals(101, content.get("id"));
	}

	@Test
	public void requestFailuresReachTheListenerAndAreReported() throws Exception {
		handle("/header", exchange -> {
			exchange.getResponseHeaders().add("error_code", "E42");
			reply(exchange, 500, new byte[0]);
		});
		serve("/status", 503, "");
		serve("/text", 200, "not json");
		// Removes ad.ext.native from an otherwise valid response; this failure goes to
		// contentFailed rather than error, as the fourth case expects.
		JSONObject noNative = ads();
		noNative.getJSONArray("data").getJSONObject(0).getJSONObject("ad").getJSONObject("ext").remove("native");
		serve("/nonative", 200, noNative);
		// The handler never replies and sleeps 6 s, longer than the SDK waits, which yields the
		// 6003 timeout case.
		handle("/slow", exchange -> {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
			}
		});
		// Binds a free port and closes it again, so a request to that address is refused and
		// reports 6001.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String refused = "http://127.0.0.1:" + socket.getLocalPort() + "/de";
		socket.close();
		String[][] cases = {{host + "/header", "error 6002:E42"}, {host + "/status", "error 6002:503"},
				{host + "/text", "error 5001:analytical de json failed"},
				{host + "/nonative", "contentFailed 5001:analytical de json failed"},
				{refused, "error 6001:"}, {host + "/slow", "error 6003:de time out"}};
		for (String[] c : cases) {
			System.setProperty("jallatix.de.url", c[0]);
			// Resetting lastDeTime lets the cases run back to back; the two requests after the
			// loop skip the reset and so hit the 5005 rate check.
			JallaTixCoreManager.lastDeTime = 0;
			requestAd("disableToLoad", true);
			waitFor(() -> listener.calls.stream().anyMatch(call -> call.startsWith(c[1])));
		}
		requestAd("disableToLoad", true);
		requestAd("disableToLoad", true);
		waitFor(() -> listener.calls.contains("error 5005:get de to fast"));
		// Each failure sends its own report hit, matched by query fragments that carry the event
		// code and the URL-encoded reason.
		waitFor(() -> hit("ver=M0_ERR_1&pv=18&scr=320x470&w=300&h=150") && hit("event=6002&err=E42&")
				&& hit("event=6002&err=state%3A503&") && hit("ver=M1_ERR_1&token=&agid=0&adid=0&sltkn=slot-1")
				&& hit("&event=5001&aid=&err=JsonError%3Anot%20json&"));
	}

	@Test
	public void failedChecksSendNoRequest() throws Exception {
		serve("/de", 200, ads());
		// The first four constructors each break one check (the off slot, a width of 480, ten
		// tokens, an empty slot), so none of them may reach the server.
		LocalStore.putInt("slot_off", 0);
		String[] tooMany = new String[10];
		Arrays.fill(tooMany, "t");
		HashMap<String, Object> none = new HashMap<String, Object>();
		new JallaTixAdCoreNativeFlow(app, "off", 300, 150, none, null, 0, null, 0, none);
		new JallaTixAdCoreNativeFlow(app, "slot-1", 480, 150, none, null, 0, null, 0, none);
		new JallaTixAdCoreNativeFlow(app, "slot-1", 300, 150, none, null, 0, tooMany, 0, none);
		new JallaTixAdCoreNativeFlow(app, "", 300, 150, none, null, 0, null, 0, none);
		// Only this ad passes, and its single token shows up under opposite in the tag, which the
		// last assertion checks.
		new JallaTixAdCoreNativeFlow(app, "slot-1", 300, 150, none, null, 0, new String[] {"t"}, 1, none);
		waitFor(() -> hit("/de?"));
		// Leaves time for any request that shouldn't have been sent to arrive before hits is
		// counted.
		Thread.sleep(200);
		assertEquals(1, hits.size());
		assertTrue(hits.get(0).contains("sltken=slot-1&") && hits.get(0).contains("%22opposite%22%3A%5B%22t%22%5D"));
	}
}
