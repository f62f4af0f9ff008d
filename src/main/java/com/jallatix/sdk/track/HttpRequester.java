package com.jallatix.sdk.track;

import com.jallatix.base.http.HttpRequest;
import com.jallatix.base.http.ResponseListener;
import com.jallatix.base.log.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;

/** The SDK's HTTP transport: GET requests on a background thread. */
public final class HttpRequester {
	private static final int TIMEOUT = 5000;
	private static final HttpRequester instance = new HttpRequester();

	public static HttpRequester getInstance() {
		return instance;
	}

	/** A connection to url with the SDK's timeouts. */
	public static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	/** A tracking hit, fire and forget. The flag is the callers'; every hit goes out the same way. */
	public void send(String url, ResponseListener listener, boolean post) {
		request(url, listener, false);
	}

	/** The body reaches the listener's onSuccess as {"response": body}. */
	public void sendForResponse(String url, ResponseListener listener, boolean post, boolean async) {
		request(url, listener, true);
	}

	/**
	 * A JSON body (with wrap, any body under "response") goes to onSuccess, a status other than 200
	 * to onHttpError with its headers (names in lower case), any other failure to ErrorLogger and
	 * onError, with the body when it was read.
	 */
	public void request(final String url, final ResponseListener listener, final boolean wrap) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpRequest request = new HttpRequest(url);
				String body = null;
				try {
					HttpURLConnection connection = open(url);
					int status = connection.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
								connection.getResponseMessage());
						for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
							if (header.getKey() != null) {
								for (String value : header.getValue()) {
									response.addHeader(header.getKey().toLowerCase(Locale.ROOT), value);
								}
							}
						}
						connection.disconnect();
						if (listener != null) {
							listener.onHttpError(request, status, response);
						}
						return;
					}
					body = read(connection.getInputStream());
					JSONObject json = wrap ? new JSONObject().put("response", body) : new JSONObject(body);
					if (listener != null) {
						listener.onSuccess(request, json);
					}
				} catch (Exception e) {
					ErrorLogger.log(HttpRequester.class, e);
					if (listener != null) {
						listener.onError(request, e, body);
					}
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Copies in to out and closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream from = in; OutputStream to = out) {
			byte[] buffer = new byte[8192];
			for (int n; (n = from.read(buffer)) > 0;) {
				to.write(buffer, 0, n);
			}
		}
	}
}
