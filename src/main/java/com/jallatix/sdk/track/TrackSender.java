package com.jallatix.sdk.track;

import com.jallatix.sdk.UrlMacroReplacer;
import com.jallatix.sdk.device.DeviceInfo;

import java.util.Map;

/** Sends a tracker url with its data macros filled from the map and its dev macros from the device. */
public final class TrackSender {

	public static void send(String url, Map<String, Object> data) {
		HttpRequester.getInstance().send(
				UrlMacroReplacer.replace(url, data, DeviceInfo.getInstance().getParams(), true), null, false);
	}
}
