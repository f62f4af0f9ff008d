package com.jallatix.base.http;

/** The request that was sent, handed back to its ResponseListener. */
public final class HttpRequest {
	private final String url;

	public HttpRequest(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
