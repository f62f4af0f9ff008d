package com.jallatix.core.util;

import com.jallatix.base.http.ResponseListener;
import com.jallatix.sdk.track.HttpRequester;

/**
 * Sends the ad request to the ad server: the system property jallatix.de.url, else the default
 * address, followed by '?' and the query.
 */
public final class RequestSender {
	private static final String DEFAULT_URL = "http://de.tracking.example/de";
	private static final RequestSender instance = new RequestSender();

	public static RequestSender getInstance() {
		return instance;
	}

	public void send(String query, ResponseListener listener) {
		HttpRequester.getInstance().request(System.getProperty("jallatix.de.url", DEFAULT_URL) + "?" + query,
				listener, false);
	}
}
