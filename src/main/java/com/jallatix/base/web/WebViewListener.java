package com.jallatix.base.web;

/** What a slot's web view reports: its page finished, and the template's messages. */
public interface WebViewListener {
	void onLoadFinished();

	void onMessage(String type, String message);
}
