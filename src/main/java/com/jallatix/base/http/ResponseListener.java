/*
 * Outcomes of one HTTP request; HttpRequester invokes these on its background thread, not the main
 * thread.
 */
package com.jallatix.base.http;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/** What became of an HTTP request. */
public interface ResponseListener {
	void onSuccess(HttpRequest request, JSONObject response);

	void onHttpError(HttpRequest request, int statusCode, HttpResponse response);

	void onError(HttpRequest request, Exception e, String errorResponse);
}
