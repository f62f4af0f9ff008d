package com.jallatix.adview;

import com.jallatix.base.web.WebViewHolder;

import java.util.HashMap;

/** The slots' web views, by slot id. */
public final class ViewRegistry {
	private static final HashMap<String, WebViewHolder> holders = new HashMap<String, WebViewHolder>();

	/** The slot's holder, made on first use. */
	public static WebViewHolder get(String slotId) {
		WebViewHolder holder = holders.get(slotId);
		if (holder == null) {
			holder = new WebViewHolder(slotId);
			holders.put(slotId, holder);
		}
		return holder;
	}

	/** The slot's holder, or null when it has none. */
	public static WebViewHolder getWebView(String slotId) {
		return holders.get(slotId);
	}

	public static void remove(String slotId) {
		holders.remove(slotId);
	}
}
