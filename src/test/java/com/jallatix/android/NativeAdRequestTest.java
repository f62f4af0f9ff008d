package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class NativeAdRequestTest extends AdTest {

	@Test
	public void requestReachesServerAndContentReachesApp() throws Exception {
		serve("/de", 200, ads());
		JallaTixAdCoreNativeFlow ad = requestAd("disableToLoad", true);
		waitFor(() -> listener.calls.contains("content"));
		String request = hits.get(0);
		assertTrue(request, request.startsWith("/de?"));
		for (String param : new String[] {"sltken=slot-1", "w=300", "h=150", "fmt=json_native", "nst=image",
				"admc=1", "cot=36", "actionType=15", "tag=%7B%22adcat%22%3A%7B%22positive%22%3A%5B%22sport%22%5D%7D%7D"}) {
			assertTrue(param + " in " + request, request.contains(param));
		}
		HashMap<String, Object> content = ad.getContent();
		assertEquals("Red Shoes", content.get("title"));
		assertEquals(host + "/img/red.png", content.get("image"));
		assertEquals(101, content.get("id"));
	}
}
