/*
 * Owns one slot's WebView and routes its page-load event and the template's bridge messages to a
 * WebViewListener. A caller binds a listener to get a WebViewWrapper, sets the layer type and
 * size, then calls create; loadHtml, getView and getWebView only have a view after that. destroy
 * releases the view and drops this holder from ViewRegistry, so the next ViewRegistry.get for the
 * slot makes a new holder.
 */
package com.jallatix.base.web;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jallatix.adview.ViewRegistry;
import com.jallatix.base.async.Dispatcher;

/** One slot's web view, kept in ViewRegistry under the slot's id. */
public final class WebViewHolder {
	/**
	 * The name of the object through which a template posts its messages:
	 * window.JallaTixBridge.postMessage(type, message).
	 */
	public static final String BRIDGE = "JallaTixBridge";

	private final String slotId;
	/**
	 * Null until bind; loadUrl does nothing while it or its view is missing.
	 */
	private WebViewWrapper wrapper;

	public WebViewHolder(String slotId) {
		this.slotId = slotId;
	}

	public WebViewWrapper bind(WebViewListener listener) {
		// A second bind replaces the wrapper, and the holder then reaches only the new wrapper's
		// view.
		wrapper = new WebViewWrapper(listener);
		return wrapper;
	}

	public void loadUrl(String url) {
		if (wrapper != null && wrapper.webView != null) {
			wrapper.webView.loadUrl(url);
		}
	}

	public final class WebViewWrapper {
		private final WebViewListener listener;
		private WebView webView;
		private int layerType;
		private int width;
		private int height;

		WebViewWrapper(WebViewListener listener) {
			this.listener = listener;
		}

		/** The web view's layer type (View.LAYER_TYPE_*). */
		public void setType(int type) {
			layerType = type;
		}

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public void create(Context context) {
			webView = new WebView(context);
			// create reads the layer type and size once, so setType and setSize must come before
			// it; later calls do not change this view.
			webView.setLayerType(layerType, null);
			webView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.addJavascriptInterface(new Bridge(), BRIDGE);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					listener.onLoadFinished();
				}
			});
		}

		/** Loads the cached template at that file path. */
		public void loadHtml(String path) {
			webView.loadUrl("file://" + path);
		}

		public View getView() {
			return webView;
		}

		public WebView getWebView() {
			return webView;
		}

		public void destroy() {
			if (webView != null) {
				webView.destroy();
			}
			ViewRegistry.remove(slotId);
		}

		public final class Bridge {
			@JavascriptInterface
			public void postMessage(final String type, final String message) {
				// Methods annotated with JavascriptInterface run on a WebView background thread,
				// so the message is moved to the main thread before the listener sees it.
				Dispatcher.dispatch(new Runnable() {
					@Override
					public void run() {
						listener.onMessage(type, message);
					}
				});
			}
		}
	}
}
