package com.jallatix.sdk;

import android.net.Uri;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fills a url's macros {#group.key#} from maps of values. */
public final class UrlMacroReplacer {

	/** Each macro of the group gets the map's value for its key (URL-encoded when encode), or "". */
	public static String replaceGroup(String url, String group, Map<String, ?> values, boolean encode) {
		Matcher matcher = Pattern.compile("\\{#" + Pattern.quote(group) + "\\.(\\w+)#\\}").matcher(url);
		StringBuffer filled = new StringBuffer();
		while (matcher.find()) {
			Object value = values == null ? null : values.get(matcher.group(1));
			String text = value == null ? "" : value.toString();
			matcher.appendReplacement(filled, Matcher.quoteReplacement(encode ? Uri.encode(text) : text));
		}
		matcher.appendTail(filled);
		return filled.toString();
	}

	/** The "data" group from data, then the "dev" group from dev. */
	public static String replace(String url, Map<String, ?> data, Map<String, ?> dev, boolean encode) {
		return replaceGroup(replaceGroup(url, "data", data, encode), "dev", dev, encode);
	}
}
