package com.jallatix.sdk.track;

import java.util.Map;

/** Reports the outcome of a deep-link click to the stats address. */
public final class DeepLinkTracker {
	private static final String URL = "http://stats.tracking.example/trc/sdk/x.gif?ver=DEEPLINK&event={#data.event#}&token={#data.token#}&agid={#data.agid#}&adid={#data.adid#}&sltkn={#data.sltkn#}&time={#dev.time#}&uid={#dev.uid#}&sdkv={#dev.sdkv#}&addm=1";

	public void track(Map<String, Object> data) {
		TrackSender.send(URL, data);
	}
}
